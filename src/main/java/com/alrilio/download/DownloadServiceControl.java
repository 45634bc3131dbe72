/*
 * Operations the download service's binder offers bound clients: toggle, delete or look up a
 * download, or stop the service.
 */
package com.alrilio.download;

public interface DownloadServiceControl {

    /**
     * 获取当前有多少任务
     */
    public int getTaskCount();

    public void startOrPauseDownload(int id);

    public void stopService();

    public void deleteDownload(int id);

    public DownloadService.DownloadControl getDownloadControl(int id);
}
