// Stand-in for the support library's ListFragment. The app's list fragments inflate their own
// layouts and lists, so nothing of ListFragment's own is used: it is a plain support Fragment.
package android.support.v4.app;

public class ListFragment extends Fragment {
}
