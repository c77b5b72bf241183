/* Stand-in for Etched's download progress callbacks. */
package gg.moonflower.etched.api.util;

import net.minecraft.network.chat.Component;

public interface DownloadProgressListener {
    void progressStartRequest(Component component);
    void progressStartDownload(float size);
    void progressStagePercentage(int percentage);
    void progressStartLoading();
    void onSuccess();
    void onFail();
}
