package seltevo.billing.module.common;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр диалога выбора файла по расширению; каталоги видны всегда.
 */
public class BGFileFilter extends FileFilter {

    private final String extension;
    private final String description;

    /**
     * @param extension расширение без точки, например "pdf"
     * @param description название типа файлов
     */
    public BGFileFilter( String extension, String description ) {
        // Both sides are lowercased with Locale.ROOT, so "PDF" matches "pdf" whatever the default
        // locale. A null extension throws.
        this.extension = extension.toLowerCase( Locale.ROOT );
        this.description = description;
    }

    @Override
    public boolean accept( File file ) {
        // The dot is required, so "pdf" accepts "a.pdf" but not "apdf".
        return file.isDirectory() || file.getName().toLowerCase( Locale.ROOT ).endsWith( "." + extension );
    }

    @Override
    public String getDescription() {
        return description + " (*." + extension + ")";
    }
}
