package msa.apps.podcastplayer.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import msa.apps.podcastplayer.helper.ViewType;

/**
 * Base for fragments placed by AbstractPodcastPlayerActivity. getViewType decides whether an
 * existing fragment is reused or replaced.
 */
public abstract class BaseFragment extends Fragment {
	protected boolean paused = false;
	/**
	 * This is static, so every fragment shares it, and it is reassigned on each onActivityCreated.
	 */
	protected static SharedPreferences settings;

	public abstract ViewType getViewType();

	public abstract void setViewType();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		// This runs after settings is assigned, so subclasses may read it.
		setViewType();
	}

	/**
	 * Called by the activity when a fragment of the requested view type is already showing. The
	 * default does nothing.
	 */
	public void load() {

	}

	public void onStop() {
		super.onStop();
		// Set on stop and never cleared here.
		this.paused = true;
	}

	/**
	 * Finds and returns the first child view with the given identifier. You
	 * call {@link #getView()} to access the view hierarchy.
	 * 
	 * @param id
	 *            The identifier of the view to find.
	 * 
	 * @return The view within the view hierarchy that has the given identifier,
	 *         or {@code null} if the view can't be found.
	 */
	public View findViewById(int id) {
		View v = getView();
		return v == null ? null : v.findViewById(id);
	}

	protected AbstractPodcastPlayerActivity getAbstractPodcastPlayerActivity() {
		// This cast throws when the fragment is hosted by any other activity class.
		return (AbstractPodcastPlayerActivity) (this.getActivity());
	}

	public Context getContext() {
		return getActivity().getApplicationContext();
	}

}
