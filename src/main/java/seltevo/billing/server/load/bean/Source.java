package seltevo.billing.server.load.bean;

/**
 * Источник данных модуля: каталог с файлами либо FTP-сервер "host[:port][/folder]" с логином и
 * паролем.
 */
public class Source
{
    private int id;
    private int mid;
    private String title;
    private String hostOrDir;
    private String user;
    private String pswd;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    /**
     * id модуля, которому принадлежит источник.
     */
    public int getMid()
    {
        return mid;
    }

    public void setMid( int mid )
    {
        this.mid = mid;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getHostOrDir()
    {
        return hostOrDir;
    }

    public void setHostOrDir( String hostOrDir )
    {
        this.hostOrDir = hostOrDir;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser( String user )
    {
        this.user = user;
    }

    public String getPswd()
    {
        return pswd;
    }

    public void setPswd( String pswd )
    {
        this.pswd = pswd;
    }
}
