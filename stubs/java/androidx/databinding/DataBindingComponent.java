// Stand-in for the androidx data binding runtime (not served here): only the members this
// project calls, written from its callers.
package androidx.databinding;

/**
 * Handed to the generated bindings; this project's layouts use no binding adapters, so it has
 * no members.
 */
public interface DataBindingComponent {
}
