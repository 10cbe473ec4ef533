package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * Marks the classes taking part in downloads (IntentDataParser, DownloadService3). No member yet.
 */
public interface DownloadInterface {
}
