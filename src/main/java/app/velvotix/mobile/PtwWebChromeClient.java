package app.velvotix.mobile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Answers the WebView's microphone (and optional camera) requests for the app's own origin.
 * The page only gets the microphone when the app itself holds RECORD_AUDIO, so missing runtime
 * permissions are requested from the user first and the WebView request is settled afterwards.
 *
 * Requests without AUDIO_CAPTURE keep Capacitor's stock behavior. Requests from other origins
 * are denied. Only one request waits for a permission answer at a time; further ones are denied
 * while it is pending.
 */
public class PtwWebChromeClient extends BridgeWebChromeClient {

    private final Bridge bridge;
    private final ActivityResultLauncher<String[]> launcher;

    /** The (max one) in-flight WebView request waiting for the permission answer. */
    @Nullable private PermissionRequest waiting;
    private boolean waitingVideo;

    public PtwWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        // registerForActivityResult must be set up during initialization, not when a request comes in.
        this.launcher = bridge.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onAnswer);
    }

    /**
     * A null resource array counts as not containing the resource, so such a request takes the
     * stock path in onPermissionRequest.
     */
    static boolean has(@Nullable String[] all, String resource) {
        return all != null && Arrays.asList(all).contains(resource);
    }

    /**
     * True when the origin has the bridge's scheme and host, and either no explicit port or the
     * default port of that scheme (443 for https, 80 for http).
     */
    static boolean ownOrigin(@Nullable Uri origin, String bridgeScheme, String bridgeHost) {
        if (origin == null || bridgeScheme == null || bridgeHost == null) return false;
        if (!bridgeScheme.equalsIgnoreCase(origin.getScheme())) return false;
        if (!bridgeHost.equalsIgnoreCase(origin.getHost())) return false;
        int port = origin.getPort();
        return port == -1 // no explicit port
                || ("https".equalsIgnoreCase(bridgeScheme) && port == 443)
                || ("http".equalsIgnoreCase(bridgeScheme) && port == 80);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        final String[] resources = request.getResources();
        if (!has(resources, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            super.onPermissionRequest(request); // unchanged path for non-microphone requests
            return;
        }
        // Only the app's own origin may be granted the microphone; any other origin is denied.
        if (!ownOrigin(request.getOrigin(), bridge.getScheme(), bridge.getHost())) {
            request.deny();
            return;
        }
        final boolean wantsVideo = has(resources, PermissionRequest.RESOURCE_VIDEO_CAPTURE);

        // The app already holds what the page wants → grant instantly, no system dialog.
        final List<String> needed = new ArrayList<>();
        // The camera is checked only when the page asked for video, so an audio-only request never
        // prompts for CAMERA.
        if (!granted(Manifest.permission.RECORD_AUDIO)) needed.add(Manifest.permission.RECORD_AUDIO);
        if (wantsVideo && !granted(Manifest.permission.CAMERA)) needed.add(Manifest.permission.CAMERA);
        if (needed.isEmpty()) {
            grant(request, wantsVideo);
            return;
        }
        // A second one while the first is pending can't fit the ONE-launcher callback — deny it.
        if (waiting != null) {
            request.deny();
            return;
        }
        // Both fields must be set before launch, because onAnswer reads them to settle the
        // request.
        waiting = request;
        waitingVideo = wantsVideo;
        try {
            launcher.launch(needed.toArray(new String[0]));
        } catch (Throwable t) {
            // Launch failed: release the pending request and deny the page.
            waiting = null;
            request.deny();
        }
    }

    /** The system answered: re-check the real OS state rather than the result map. */
    private void onAnswer(Map<String, Boolean> result) {
        // Take and clear the pending request before settling it, so a grant or deny that throws
        // still frees the slot for the next request.
        final PermissionRequest pending = waiting;
        final boolean wasVideo = waitingVideo;
        waiting = null;
        // Null when the request was canceled while the dialog was open; there is nothing left to
        // settle.
        if (pending == null) return;
        try {
            // If the page also asked for video, refusing CAMERA denies the whole request,
            // microphone included.
            if (granted(Manifest.permission.RECORD_AUDIO)
                    && (!wasVideo || granted(Manifest.permission.CAMERA))) {
                grant(pending, wasVideo);
            } else {
                pending.deny();
            }
        } catch (Throwable t) {
            // Failures to settle the request are ignored.
        }
    }

    /**
     * Only audio and video are granted, even if the request listed other resources as well.
     */
    private static void grant(PermissionRequest request, boolean withVideo) {
        if (withVideo) {
            request.grant(new String[]{
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        }
    }

    /** Canceled at the browser level: forget the pending request. */
    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Compared by identity; other canceled requests leave the pending one in place.
        if (request == waiting) waiting = null;
        super.onPermissionRequestCanceled(request);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(bridge.getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
