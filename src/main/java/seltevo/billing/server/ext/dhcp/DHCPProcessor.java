package seltevo.billing.server.ext.dhcp;

import java.net.DatagramPacket;

/**
 * основа обработчиков DHCP пакетов (processor.class в настройках); создается слушателем
 * через конструктор без параметров.
 */
public abstract class DHCPProcessor
{
    /**
     * Null until init runs. process may run on several pool threads at once, so any state kept
     * here must allow that.
     */
    protected DHCPSetup setup;
    protected DHCPSocketListener listener;

    /**
     * вызывается слушателем сразу после создания обработчика.
     */
    public void init( DHCPSetup setup, DHCPSocketListener listener ) throws Exception
    {
        // Subclasses that override init must call super.init first so that setup and listener are
        // set.
        this.setup = setup;
        this.listener = listener;
    }

    /**
     * Used by the stop command to close the UDP port.
     */
    public DHCPSocketListener getListener()
    {
        return listener;
    }

    /**
     * обрабатывает принятый пакет.
     * @return пакет с адресом получателя, который слушатель отправит, или null
     */
    public abstract DatagramPacket process( DatagramPacket packet ) throws Exception;

    /**
     * состояние обработчика для команды status.
     */
    public abstract String getStatus();
}
