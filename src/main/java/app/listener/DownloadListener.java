package app.listener;

/**
 * Every callback carries downloadId, which lets an implementation tie together the events of one
 * download, e.g. onStarted with a later onFileSaved.
 */
public interface DownloadListener {
    /**
     * Cuando se inicia la descarga
     */
    void onStarted(final int downloadId);

    /**
     * Cuando se completa la descarga
     */
    void onCompleted(final int downloadId);

    /**
     * Cuando falla la descarga
     */
    void onFailed(final int downloadId);

    /**
     * Cuando se cancela la descarga
     */
    void onCancelled(final int downloadId);

    /**
     * Cuando el archivo se guarda en el almacenamiento donde se ve en la galería del usuario y
     * el archivo se puede reproducir con normalidad
     *
     * @param filePath 	    ruta del archivo guardado
     * @param  fileName 	nombre del archivo guardado
     */
    void onFileSaved(final int downloadId, final String filePath, final String fileName);
}
