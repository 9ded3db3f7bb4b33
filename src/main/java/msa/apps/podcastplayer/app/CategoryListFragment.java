/*
 * Shows podcast sources as an expandable list grouped by category, lets the user switch between
 * the podcast, live stream, news and favorite sets, search them, mark favorites and open a chosen
 * source. onActivityCreated runs a fixed order: build the category manager and load its data, bind
 * that data to an adapter and set the radio state, attach the listeners, then apply the saved
 * search-bar visibility. The manager and adapter are static fields, so the static handlers act on
 * whatever the most recent load and view setup created, and they need both to have run first. The
 * chosen category type is kept in AppSettingHelper and also saved to the settings preferences
 * under "show_category".
 */
package msa.apps.podcastplayer.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import msa.apps.podcastplayer.R;
import msa.apps.podcastplayer.adapter.CategoryExpandableListAdapter;
import msa.apps.podcastplayer.category.PodcastCategoryManager;
import msa.apps.podcastplayer.category.PodcastSource;
import msa.apps.podcastplayer.category.ShowCategoryType;
import msa.apps.podcastplayer.helper.AppSettingHelper;
import msa.apps.podcastplayer.helper.CategorySearchHelper;
import msa.apps.podcastplayer.helper.ViewType;

public class CategoryListFragment extends BaseFragment {
	public static final String TAG = CategoryListFragment.class.getName();
	/**
	 * Shared by every instance and by the static handlers; replaced each time loadPodcastCategory
	 * runs.
	 */
	protected static PodcastCategoryManager categoryManager;
	/**
	 * Null until initPodcastCategoryView runs; updateCategoryView and changeCategoryFavoriteStatus
	 * use it without a null check, so they must only run after that setup.
	 */
	private static CategoryExpandableListAdapter categoryListAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pod_category_page, container, false);
		ImageView logoImage = (ImageView) view.findViewById(R.id.imageView_title_logo);
		// The host activity supplies the icon, so this one layout shows the icon of whichever app
		// hosts it.
		logoImage.setImageResource(getAbstractPodcastPlayerActivity().getAppIconResId());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadPodcastCategory();
		// Must follow the load, because it reads categoryManager.
		initPodcastCategoryView();
		// Listeners are attached only after initPodcastCategoryView has set the checked radio
		// button, so restoring the saved choice does not fire onCheckedChanged and reload the list
		// a second time.
		initUIControlsListners();
		displaySearchBar();
	}

	protected void initUIControlsListners() {
		// RadioButton choose type group
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_category_content_type);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int radioCheckedId) {
				// Each branch saves the chosen type and rebuilds the list through
				// updateCategoryView.
				if (radioCheckedId == R.id.radioButton_podcast) {
					onPodcastclick();
				} else if (radioCheckedId == R.id.radioButton_live_stream) {
					onLiveStreamClick();
				} else if (radioCheckedId == R.id.radioButton_news) {
					onNewsClick();
				} else if (radioCheckedId == R.id.radioButton_show_category_favorite) {
					onShowFavoriteCategoryClick();
				}
			}
		});
		// Buttons
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchClick(v);
			}
		});

		ImageButton btnCancelSearch = (ImageButton) findViewById(R.id.btn_cancel_search);
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchCancelClick(v);
			}
		});

		ImageButton btnOpenSearch = (ImageButton) findViewById(R.id.btn_search_open);
		btnOpenSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOpenSearchClick(v);
			}
		});

		// Button settings
		ImageButton btnSettings = (ImageButton) findViewById(R.id.button_settings_left);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAbstractPodcastPlayerActivity().onSettingButtonClickHandler(v);
			}
		});

		// Button download
		ImageButton btnDownloadList = (ImageButton) findViewById(R.id.btn_view_download_list);
		btnDownloadList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					getAbstractPodcastPlayerActivity().loadFragmentViews(ViewType.VIEW_DOWNLOADS, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton btnNowPlaying = (ImageButton) findViewById(R.id.button_now_playing);
		btnNowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAbstractPodcastPlayerActivity().onNowPlayingClick(v);
			}
		});
	}

	protected void loadPodcastCategory() {
		// The saved category type chooses the source file the manager reads; loadPodcastCategory
		// then fills the manager from it.
		categoryManager = new PodcastCategoryManager(getContext(), AppSettingHelper.getShowCategoryType().getPlaySourceFile());
		categoryManager.loadPodcastCategory();
	}

	protected void initPodcastCategoryView() {
		categoryListAdapter = new CategoryExpandableListAdapter(getContext(), categoryManager.getPodCategory(AppSettingHelper.getShowCategoryType()));
		categoryListAdapter.setItemButtonListeners(getItemButtonClickListener());

		ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.categoryList);
		categoryELV.setAdapter(categoryListAdapter);
		registerForContextMenu(categoryELV);

		// radio buttons
		RadioButton rbtn_podcast = (RadioButton) findViewById(R.id.radioButton_podcast);
		RadioButton rbtn_live_stream = (RadioButton) findViewById(R.id.radioButton_live_stream);
		RadioButton rbtn_news = (RadioButton) findViewById(R.id.radioButton_news);
		RadioButton rbtn_fav = (RadioButton) findViewById(R.id.radioButton_show_category_favorite);
		ShowCategoryType showCategoryType = AppSettingHelper.getShowCategoryType();
		// Each of the four buttons matches one type, so exactly one is checked for these four
		// values; any other stored type leaves all four unchecked.
		rbtn_podcast.setChecked(showCategoryType == ShowCategoryType.CATEGORY_POD);
		rbtn_live_stream.setChecked(showCategoryType == ShowCategoryType.CATEGORY_RADIO);
		rbtn_news.setChecked(showCategoryType == ShowCategoryType.CATEGORY_NEWS);
		rbtn_fav.setChecked(showCategoryType == ShowCategoryType.CATEGORY_FAVORITE);

		// listener
		categoryELV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				boolean handled = false;
				PodcastSource podSource = null;
				try {
					// If the lookup or cast throws, podSource stays null and the click is reported
					// as not handled.
					podSource = (PodcastSource) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// This is called before the null check, so null is passed through when the lookup
				// failed.
				AppSettingHelper.setPodSource(podSource);

				if (podSource != null) {
					ViewType viewType = podSource.getViewType();
					// The source's own view type decides which screen opens next.
					getAbstractPodcastPlayerActivity().loadFragmentViews(viewType, false);
					handled = true;
				}

				return handled;
			}
		});
	}

	/**
	 * Steps in order: set the type in memory, save its integer value with commit(), which writes
	 * before returning, point the manager at that type's file and reload it, then give the adapter
	 * the new data and redraw. Choosing news, for example, stores CATEGORY_NEWS.getValue() under
	 * "show_category" and reloads from CATEGORY_NEWS.getPlaySourceFile().
	 */
	protected static void updateCategoryView(ShowCategoryType type) {
		AppSettingHelper.setShowCategoryType(type);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("show_category", type.getValue());
		editor.commit();
		categoryManager.setMainPodcastFileName(type.getPlaySourceFile());
		categoryManager.loadPodcastCategory();
		categoryListAdapter.SetPodcastCategory(categoryManager.getPodCategory(type));
		categoryListAdapter.notifyDataSetChanged();
	}

	// radio buttons handler
	public static void onPodcastclick() {
		updateCategoryView(ShowCategoryType.CATEGORY_POD);
	}

	public static void onLiveStreamClick() {
		updateCategoryView(ShowCategoryType.CATEGORY_RADIO);
	}

	public static void onNewsClick() {
		updateCategoryView(ShowCategoryType.CATEGORY_NEWS);
	}

	public static void onShowFavoriteCategoryClick() {
		updateCategoryView(ShowCategoryType.CATEGORY_FAVORITE);
	}

	// search
	public void onSearchClick(View view) {
		EditText searchText = (EditText) findViewById(R.id.searchText);
		String searchString = searchText.getText().toString();

		// The helper object is not kept, so everything it does to the adapter comes from its
		// constructor or from work that constructor starts.
		new CategorySearchHelper(getActivity(), categoryListAdapter,
				categoryManager.getPodCategory(AppSettingHelper.getShowCategoryType()), searchString, getAbstractPodcastPlayerActivity().getAppName(), getAbstractPodcastPlayerActivity()
						.getAboutVersion());
		try {
			ExpandableListView categoryELV = (ExpandableListView) findViewById(R.id.categoryList);
			// Opens the first group so its entries show at once; if no group exists, the exception
			// is caught and printed.
			categoryELV.expandGroup(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onSearchCancelClick(View view) {
		TextView searchText = (TextView) findViewById(R.id.searchText);
		searchText.setText("");
		AppSettingHelper.setShowSearchBar(false);
		displaySearchBar();
		// Rebuilds the adapter's data from the manager for the current type, replacing whatever
		// the search left in it.
		updateCategoryView(AppSettingHelper.getShowCategoryType());
	}

	public void onOpenSearchClick(View view) {
		AppSettingHelper.setShowSearchBar(true);
		displaySearchBar();
	}

	/**
	 * When shown, the open button becomes INVISIBLE and keeps its space. When hidden, the bar is
	 * set to GONE and frees its space, and the open button returns.
	 */
	private void displaySearchBar() {
		if (AppSettingHelper.isShowSearchBar()) {
			LinearLayout searchBar = (LinearLayout) findViewById(R.id.linearLayout_searchbar);
			searchBar.setVisibility(View.VISIBLE);
			ImageButton btn_search_open = (ImageButton) findViewById(R.id.btn_search_open);
			btn_search_open.setVisibility(View.INVISIBLE);
		} else {
			LinearLayout searchBar = (LinearLayout) findViewById(R.id.linearLayout_searchbar);
			searchBar.setVisibility(View.GONE);
			ImageButton btn_search_open = (ImageButton) findViewById(R.id.btn_search_open);
			btn_search_open.setVisibility(View.VISIBLE);
		}
	}

	public static void onCategoryStarClick(View view) {
		changeCategoryFavoriteStatus(view);
	}

	/**
	 * The view's tag must be the PodcastSource the star belongs to; a null view or null tag does
	 * nothing. The icon is switched before the manager changes, gray after removing from favorites
	 * and blue after adding, and then the whole list is redrawn.
	 */
	public static void changeCategoryFavoriteStatus(View view) {
		if (view != null) {
			PodcastSource sourceItem = (PodcastSource) view.getTag();
			if (sourceItem != null) {
				boolean isFavorite = PodcastCategoryManager.isFavorite(sourceItem);
				if (isFavorite) {
					((ImageView) view).setImageResource(R.drawable.favs2_gray_metro_48);
					categoryManager.removeFavPodcastItem(sourceItem);
				} else {
					((ImageView) view).setImageResource(R.drawable.favs2_blue_metro_48);
					categoryManager.addFavPodcastItem(sourceItem);
				}
				categoryListAdapter.notifyDataSetChanged();
			}
		}
	}

	// View.OnClickListener
	protected View.OnClickListener getItemButtonClickListener() {
		View.OnClickListener onListViewItemButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final int buttonId = view.getId();
				// Only the star button is handled; clicks from any other id are ignored.
				if (buttonId == R.id.imageView_category_star) {
					onCategoryStarClick(view);
				}
			}
		};
		return onListViewItemButtonClickListener;
	}

	@Override
	public void setViewType() {
		// In dual-pane mode the current view type is left unchanged.
		if (!AppSettingHelper.isDualPane()) {
			AppSettingHelper.setViewType(ViewType.VIEW_SOURCE_CATEGORY);
		}
	}

	@Override
	public ViewType getViewType() {
		return ViewType.VIEW_SOURCE_CATEGORY;
	}
}
