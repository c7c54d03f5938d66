/*
 * Wraps a native crash component that becomes available only later and forwards calls to it once
 * it resolves. The constructor registers a callback that stores the resolved component in an
 * atomic reference. The query methods read that reference and give empty answers (the no-op files
 * provider, or false) until it is set. Opening a session is instead queued on the deferred itself,
 * so a session opened before resolution still reaches the component.
 */
package app.crashlytics;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Provides {@link NativeComponent} functionality that is available asynchronously. */
public final class DeferredNativeComponent implements NativeComponent {

    /**
     * Shared stateless fallback that getFilesProvider returns before the component resolves; each
     * of its getters yields null.
     */
    public static final FilesProvider noOpFiles = new NoOpNativeFiles();

    public final AtomicReference<NativeComponent> nativeComponent = new AtomicReference<>(null);
    public final Deferred<NativeComponent> deferred;

    public DeferredNativeComponent(Deferred<NativeComponent> deferredNativeComponent) {
        deferred = deferredNativeComponent;
        deferred.whenAvailable(
                provider -> {
                    Logger.getInstance().debug("Crashlytics native component now available.");
                    nativeComponent.set(provider.get());
                });
    }

    @Override
    public FilesProvider getFilesProvider(String sessionId) {
        // Read once into a local so the null check and the forwarded call use the same value.
        NativeComponent component = nativeComponent.get();
        return component != null ? component.getFilesProvider(sessionId) : noOpFiles;
    }

    @Override
    public boolean isAvailable() {
        NativeComponent component = nativeComponent.get();
        return component != null && component.isAvailable();
    }

    @Override
    public void openSession(
            String sessionId,
            String generator,
            long startedAtSeconds,
            StaticSessionData staticInfo) {
        Logger.getInstance().verbose("Deferring native open session: " + sessionId);

        // Unlike the query methods, this does not consult the reference: registering on the
        // deferred lets an open requested before resolution still reach the component once it
        // arrives.
        deferred.whenAvailable(
                provider -> {
                    NativeComponent component = provider.get();
                    component.openSession(sessionId, generator, startedAtSeconds, staticInfo);
                });
    }

    @Override
    public boolean hasSession(String sessionId) {
        NativeComponent component = nativeComponent.get();
        return component != null && component.hasSession(sessionId);
    }

    /** A no-op implementation of {@link FilesProvider} used while {@link NativeComponent} isn't yet available. */
    public static final class NoOpNativeFiles implements FilesProvider {
        @Override
        public File getAppFile() {
            return null;
        }

        @Override
        public File getSessionFile() {
            return null;
        }

        @Override
        public File getDeviceFile() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public File getBinaryImagesFile() {
            return null;
        }

        @Override
        public File getMinidumpFile() {
            return null;
        }
    }
}
