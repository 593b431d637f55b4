/*
 * Empty interface marked deprecated, with nothing to implement.
 */
package billing;

@Deprecated
public interface DeprecatedListener {
}
