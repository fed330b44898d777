/*
 * Lets callers reach the underlying Android application object through an interface.
 */
package eu.ralvara.app;

public interface IApplication {

  android.app.Application getAndroidApp();
}
