/**
 * A single no-argument refresh() hook.
 */
public interface Refreshable {
	void refresh();
}
