/*
 * Stand-in for the binding's proxy of the options that BoxService.startOrReloadService may override.
 * Callers here pass null; no member of it is used.
 */
package mobile;

public final class BoxOverrideOptions {
}
