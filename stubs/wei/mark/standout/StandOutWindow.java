/*
 * Stand-in for the StandOut floating-window library, which is not served: a Service that shows a
 * subclass's content in a small overlay window and removes it on close.
 */
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public abstract class StandOutWindow extends Service {
	static final String ACTION_SHOW = "SHOW", ACTION_CLOSE_ALL = "CLOSE_ALL";

	private final Map<Integer, View> windows = new HashMap<Integer, View>();

	public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
		context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id));
	}

	public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
		context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
	}

	/** Puts the window's content into frame. */
	public abstract void createAndAttachView(int id, FrameLayout frame);

	/** Called before the window with this id is removed. */
	public void onClose(int id, View window) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
			int id = intent.getIntExtra("id", 0);
			if (!windows.containsKey(id)) {
				FrameLayout frame = new FrameLayout(this);
				createAndAttachView(id, frame);
				float density = getResources().getDisplayMetrics().density;
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						(int) (240 * density), (int) (135 * density),
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
								: WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				((WindowManager) getSystemService(WINDOW_SERVICE)).addView(frame, params);
				windows.put(id, frame);
			}
		} else if (intent != null && ACTION_CLOSE_ALL.equals(intent.getAction())) {
			closeWindows();
			// Only this start's own id: a show sent right after closeAll keeps the service.
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		closeWindows();
		super.onDestroy();
	}

	private void closeWindows() {
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		for (Map.Entry<Integer, View> window : windows.entrySet()) {
			onClose(window.getKey(), window.getValue());
			windowManager.removeView(window.getValue());
		}
		windows.clear();
	}
}
