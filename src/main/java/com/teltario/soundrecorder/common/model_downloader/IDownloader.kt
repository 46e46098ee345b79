package com.teltario.soundrecorder.common.model_downloader

/**
 * downloader can download / update the ai-model, and it could have multiple implementations
 *
 * in this version, put 'isDownloaded', 'isDownloading', 'isUpdatable' inside,
 * they would be refreshed, if client calls [initDownloader] or [download],
 * client could observe the refresh-result on [DownloadListener]
 *
 * if client want to know these states, please set a [DownloadListener]
 * and call [initDownloader], so that they will be refreshed
 *
 */
interface IDownloader {

    /**
     * notify the [DownloadListener] when initialized
     *
     * the [DownloadListener] should be notified, for following results
     * [IDownloader.DownloadListener.onInit] -> if this download-component support
     */
    fun initDownloader()

    /**
     * Counterpart of initDownloader. FakeDownloader cancels its pending work here and reports
     * isDownloaderInit false afterwards.
     */
    fun deinitDownloader()

    /**
     * Means initialization has completed, not just been requested. In FakeDownloader it is false
     * until the delayed init work runs.
     */
    fun isDownloaderInit(): Boolean

    /**
     * if the download progress has not reach 100%, [getDownloadedPath] may not work
     *
     * it is determined by [isDownloaded] result
     */
    fun isDownloaded(): Boolean

    /**
     * could call this mutable many time, the downloader just do 1 time download at once time
     * if user calling this when downloading, download should not work
     *
     * notify the [DownloadListener] when update result
     */
    fun download()

    /**
     * which means that the [download] function is actually starting download but waiting for response
     *
     * the [DownloadListener] will be notified of the latest state
     */
    fun isDownloading(): Boolean

    /**
     * which means, download is success, but waiting for extracting
     *
     * the [DownloadListener] will be notified of the latest state
     */
    fun isUpdatable(): Boolean

    /**
     *  the given listener will be notified
     */
    fun setDownloadListener(downloadListener: DownloadListener?)

    /**
     * always return non-null if [isDownloaded] return true
     */
    fun getDownloadedPath(): String?

    /**
     * progress never lower than 0f, and never greater than 1f
     *
     *
     * get non-null value ONLY IF [isDownloading] returns true
     */
    fun getDownloadProgress(): Float?

    /**
     * whether to do checksum, default return true
     */
    fun doChecksum(): Boolean = true

    /**
     * Every callback has an empty default, so a client overrides only the events it needs.
     * FakeDownloader delivers all callbacks on the main dispatcher, but the thread is left to each
     * implementation.
     */
    interface DownloadListener {

        /**
         * would be called if [DownloadListener] is settled, and call [initDownloader]
         */
        fun onInit(success: Boolean) {}

        /**
         * would be called when the download is finished
         *
         * @param success whether the download succeeded
         */
        fun onDownloaded(success: Boolean) {}

        /**
         * never emit < 0f and > 1f,
         * the client side may only show downloading state if given 0f ~ 1f
         *
         * @param progress in range 0f to 1f
         */
        fun onUpdateDownloadProgress(progress: Float) {}

        /**
         * would be called only when updatable is changed (true -> false / false -> true)
         */
        fun onUpdatableChanged(updatable: Boolean) {}
    }

}
