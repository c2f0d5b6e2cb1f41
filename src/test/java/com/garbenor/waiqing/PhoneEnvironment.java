package com.garbenor.waiqing;

import android.content.pm.ApplicationInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.pluginapi.config.ConfigurationStrategy.Configuration;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's process as a phone starts it: the manifest's content providers are installed before
 * Application.onCreate, as a device's ActivityThread does (androidx.startup's provider initialises
 * WorkManager there). Robolectric can do this but leaves it off; this environment, named to the
 * runner in META-INF/services as the sandbox's TestEnvironmentSpec, turns it on for every test.
 * When a test ends, its process's WorkManager ends with it.
 */
public class PhoneEnvironment extends AndroidTestEnvironment {

	@Inject
	public PhoneEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
			ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
		super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
		setInstallContentProviders(true);
	}

	@Override
	public void setUpApplicationState(String tmpDirName, Configuration config, AndroidManifest appManifest) {
		super.setUpApplicationState(tmpDirName, config, appManifest);
		// a phone's package manager names the app's default process after its package (Robolectric
		// does so only below SDK 28); WorkManager runs work only in that process
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		if (info.processName == null) {
			info.processName = info.packageName;
		}
	}

	@Override
	public void resetState() {
		super.resetState();
		WorkManagerImpl workManager = WorkManagerImpl.getInstance();
		if (workManager != null) {
			((ExecutorService) workManager.getConfiguration().getExecutor()).shutdown();
			((ExecutorService) workManager.getConfiguration().getTaskExecutor()).shutdown();
		}
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
	}

	public static class Spec extends AndroidSandbox.TestEnvironmentSpec {
		public Spec() {
			super(PhoneEnvironment.class);
		}
	}
}
