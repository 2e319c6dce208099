package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: hands the services that the app starts or binds to the
 * real service classes (one instance a class, as Android keeps them), and runs their loopers and
 * the app's background tasks until nothing is left to do.
 */
final class AndroidHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final AtomicInteger backgroundTasks = new AtomicInteger();
	private final ExecutorService background = Executors.newCachedThreadPool();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	private int startIds;

	/** Each played track lasts this long (ms) unless a test registers its own media info. */
	static final int TRACK_DURATION = 10000;

	AndroidHost() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			backgroundTasks.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					backgroundTasks.decrementAndGet();
				}
			});
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
		// the screens bind AudioService only: every bind reaches its one instance
		AudioService audioService = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
	}

	/** The running instance of a service class, created when there is none. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** Delivers the started services' intents and runs every looper and background task until all are idle. */
	void idle() {
		ShadowApplication shadowApp = shadowOf(app);
		for (int round = 0; round < 1000; round++) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				deliver(intent);
				busy = true;
			}
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				ShadowPausedLooper shadow = (ShadowPausedLooper) shadowOf(looper);
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadow.isIdle()) {
					shadow.idle();
					busy = true;
				}
			}
			if (backgroundTasks.get() > 0) {
				sleep(5);
				busy = true;
			}
			stopFinishedServices();
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	/** Lets time pass on the main looper (a playing track, a blinking text), then runs what is left. */
	void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		idle();
	}

	private void deliver(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null)
			return;
		try {
			Class<? extends Service> serviceClass =
					Class.forName(component.getClassName()).asSubclass(Service.class);
			Service service = service(serviceClass);
			lastStartIds.put(serviceClass, ++startIds);
			service.onStartCommand(intent, 0, startIds);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void stopFinishedServices() {
		for (Class<?> serviceClass : running.keySet().toArray(new Class<?>[0])) {
			ServiceController<? extends Service> controller = running.get(serviceClass);
			ShadowService shadow = shadowOf(controller.get());
			if (serviceClass != AudioService.class && shadow.isStoppedBySelf()
					&& shadow.getStopSelfId() == lastStartIds.getOrDefault(serviceClass, 0)) {
				running.remove(serviceClass);
				controller.destroy();
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
