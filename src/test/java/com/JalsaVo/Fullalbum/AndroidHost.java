package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
		// a new process: the broadcast manager of an earlier test's application is gone
		try {
			// The support library keeps one broadcast manager per process in this static field.
			// Clearing it gives each test a new one bound to its own application.
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Every AsyncTask runs on a real thread and is counted, so idle() can wait until all have
		// finished.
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
		// Each source is reported as a track of TRACK_DURATION ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
		// the screens bind AudioService only: every bind reaches its one instance
		AudioService audioService = service(AudioService.class);
		// Registered once, in the constructor: every bind returns this one binder, so AudioService
		// is never destroyed by stopFinishedServices.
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

	/** Destroys a running service, as Android does once it is done with it: the next use creates a new one. */
	void destroy(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = running.remove(serviceClass);
		if (controller != null)
			controller.destroy();
	}

	/** Delivers the started services' intents and runs every looper and background task until all are idle. */
	void idle() {
		ShadowApplication shadowApp = shadowOf(app);
		// At most 1000 rounds, so work that keeps queueing more cannot hang a test. The method
		// then returns without failing.
		for (int round = 0; round < 1000; round++) {
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				deliver(intent);
			}
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Worker loopers, such as an IntentService's, are run only while their thread is
				// alive.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					((ShadowPausedLooper) shadowOf(looper)).idle();
				}
			}
			// Finished tasks post their results to the main looper, and the next round runs them.
			while (backgroundTasks.get() > 0) {
				sleep(5);
			}
			stopFinishedServices();
			// Done only when the main looper is idle and no start command is waiting. Otherwise
			// another round follows.
			if (shadowOf(Looper.getMainLooper()).isIdle() && shadowApp.peekNextStartedService() == null)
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
			// Start ids rise across all services, as Android's do. The last one given is recorded
			// for the stopSelf check.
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
			// As in Android, stopSelf(id) ends a service only when id is the last start id it was
			// given. A later command keeps it running.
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
