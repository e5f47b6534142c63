/*
 * Shows the installed apps as Rule rows in a RecyclerView so the user can pick one to fill a VIP
 * slot. The list starts hidden behind loading dots. A RELOAD_CHILD navigation event on EventBus
 * schedules GetApplicationsList, which loads the rules on a worker thread and then builds or
 * refreshes the adapter, reapplying any stored search text. The parent hands over the target slot
 * through onMessageFragment. A pick then writes the app into that slot's database row, clears its
 * internet-block preference and persists its rule flags, also copying them to related packages.
 * Package install, remove and replace broadcasts rerun the load, but only between onResume and
 * onPause.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.VipFragmentLifeCycle;
import com.quavitec.privacy.adapters.VipAppsAdapter;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.listeners.VipClickListener;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The parent drives this fragment through the VipFragmentLifeCycle calls below, and the adapter
 * reports picks through VipClickListener.onVipSelected.
 */
public class VipChildFragment extends Fragment implements
        VipFragmentLifeCycle, VipClickListener {

	/**
	 * Stays null until the first GetApplicationsList result arrives, which creates it; later loads
	 * only swap its data.
	 */
	public VipAppsAdapter vipAppsAdapter;
	/**
	 * Taken from the SearchView in onPrepareOptionsMenu; the loader disables it while a load runs
	 * and enables it again once results arrive.
	 */
	public ImageView searchIcon;
	public RecyclerView mApplicationsRecyclerView;
	public LoadingDots mLoadingDots;
	public SearchView mSearchView;
	/**
	 * Used to track the current search text used by the User to filter the app list.
	 */
	public String mSearchText = "";
	
	/**
	 * Latest loaded rule list; updateRule searches it for the packages related to a picked rule.
	 */
	public List<Rule> mApplications;
	
	/**
	 * Broadcast receiver to listen to changes in the installed apps in the system.
	 * It refreshes the fragment when a new app has been installed or an existing app has been
	 * updated.
	 * </br>
	 * It doesn't care if the app received a broadcast even if this host fragment is visible on screen
	 * or not
	 */
	public final BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Skips the reload when the fragment is detached; otherwise posts to a Handler on the
			// current looper, clearing the Rule cache for this context before a fresh load.
			if (isAdded()) {
				new Handler().post(() -> {
					Rule.clearCache(context);
					//search again for applications that have access to network and internet
					//this is ran without notifying the fragment
					new GetApplicationsList(context).execute();
				});
			}
		}
	};
	/**
	 * Holds the appSlotId of the slot being filled. It is null before the parent's message and
	 * again after onDestroy; onVipSelected then does nothing.
	 */
	public VipParentFragmentToVipChildFragmentEvent vipAccessEvent;

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// This menu supplies the menu_action_search item that onPrepareOptionsMenu wires up.
		inflater.inflate(R.menu.menu_vip_child_fragment, menu);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.vip_child_fragment_layout, container,
				false);
		mApplicationsRecyclerView = root.findViewById(R.id.recyclerView_appsList);
		mLoadingDots = root.findViewById(R.id.loadingDots);
		return root;
	}

	@Override
	public void onDestroy() {
		// Clearing this makes any onVipSelected runnable still queued on the UI thread return
		// early.
		vipAccessEvent = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		if (vipAppsAdapter != null) {
			//reset the app list filter when the options menu is destroyed
			vipAppsAdapter.getFilter().filter("");
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class GetApplicationsList extends AsyncTask<Void, Void, List<Rule>> {
		/**
		 * Context used to load the rules and to build the adapter with the results
		 */
		public final Context mContext;

		public GetApplicationsList(Context context) {
			mContext = context;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (isTaskCancelled()) {
				return;
			}
			if (searchIcon != null) {
				searchIcon.setEnabled(false); //disable search icon during fetch of items
			}
		}

		/**
		 * @return true - if this task is stopped because
		 * 		   the host fragment is no longer added, false otherwise
		 */
		private boolean isTaskCancelled() {
			// Once the fragment is detached, cancel(true) stops the task, and AsyncTask then skips
			// onPostExecute.
			if(!isAdded()) {
				//Sanity check
				cancel(true);
				return true;
			}
			return false;
		}

		@Override
		public List<Rule> doInBackground(Void... voids) {
			//wait for rules to be loaded ourselves
			return Rule.getRules(false, mContext, false);
		}

		@Override
		public void onPostExecute(List<Rule> result) {
			super.onPostExecute(result);
			// A null result changes nothing, so the search icon stays disabled.
			if (result == null) {
				return;
			}
			if(isTaskCancelled()) {
			    return;
            }
			mApplications = result;
			// The first result creates the adapter and attaches it. Later results replace its data
			// and re-run the stored filter. For example, a stored text of "  " trims to length 0,
			// so the full list shows.
			if (vipAppsAdapter == null) {
				vipAppsAdapter = new VipAppsAdapter(mContext,
						result,
						VipChildFragment.this);
				mApplicationsRecyclerView.setAdapter(vipAppsAdapter);
			} else {
				vipAppsAdapter.updateCursor(result);
				if (mSearchText != null && mSearchText.trim().length() > 0) {
					vipAppsAdapter.getFilter().filter(mSearchText);
				}
			}
			// Called on both branches, so the list redraws whether the adapter is new or updated.
			vipAppsAdapter.notifyDataSetChanged();

			if (searchIcon != null) {
				searchIcon.setEnabled(true); //enable search icon on fetch completion
			}
		}
	}
	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		final MenuItem searchMenuItem = menu.findItem(R.id.menu_action_search);
		// The search item may be absent from the menu, and then search is left unwired.
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(true);
			mSearchView = (SearchView) searchMenuItem
					.getActionView();
			SearchView.SearchAutoComplete search_text = mSearchView
					.findViewById(androidx.appcompat.R.id.search_src_text);
			//setting search text color
			search_text.setTextColor(getResources().getColor(
					R.color.white, null));

			// The collapsed search button is the view the loader toggles while fetching.
			searchIcon = mSearchView
					.findViewById(androidx.appcompat.R.id.search_button);

			mSearchView
					.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextChange(final String query) {
							mSearchText = query;
							if (vipAppsAdapter != null) {
								vipAppsAdapter.getFilter().filter(query);
							}
							//hides the keyboard when there is no query text
							if (query.equals("")) {
								mSearchView.clearFocus();
								if (getActivity() != null) {
									RedmorphUtils
											.hideKeyboard(getActivity());
								}
							}
							return false;
						}

						@Override
						public boolean onQueryTextSubmit(final String query) {
							if (vipAppsAdapter != null) {
								mSearchText = query;
								vipAppsAdapter.getFilter().filter(query);
							}
							if (getActivity() != null) {
								RedmorphUtils.hideKeyboard(getActivity());
							}
							// The focus request relies on the view having been created before the
							// menu is prepared.
							mApplicationsRecyclerView.requestFocus();
							if (vipAppsAdapter != null) {
								vipAppsAdapter.notifyDataSetChanged();
							}
							return false;
						}
					});

			mSearchView
					.setOnCloseListener(() -> {

						if (vipAppsAdapter != null) {
							vipAppsAdapter.getFilter().filter(null);
						}

						if (getActivity() != null) {
							RedmorphUtils.hideKeyboard(getActivity());
						}
						mApplicationsRecyclerView.requestFocus();
						// Clear the stored search text
						mSearchText = "";
						return false;
					});
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		//register the package broadcast listener, if a context is available
		if (getContext() != null) {
			// Package broadcasts carry a package: data URI, so the filter needs the "package"
			// scheme to match them.
			IntentFilter packageChangedIntent = new IntentFilter();
			packageChangedIntent.addAction(Intent.ACTION_PACKAGE_ADDED);
			packageChangedIntent.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packageChangedIntent.addAction(Intent.ACTION_PACKAGE_REPLACED);
			packageChangedIntent.addDataScheme("package");

			// Registered here and unregistered in onPause, so the receiver only reacts while the
			// fragment is resumed.
			getContext().registerReceiver(packageChangedReceiver ,
							packageChangedIntent);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		//unregister the package broadcast listener registered in onResume
		if (getContext() != null) {
			getContext().unregisterReceiver(packageChangedReceiver);
		}
	}

	@Override
	public void onResumeFragment(Context context) {
		// Only the stored text is reset; the adapter's current filter is left as it is.
		mSearchText = "";
	}

	/**
	 * Registration in onStart and removal in onStop bound when onMessageEvent can be delivered;
	 * events posted while the fragment is stopped miss it.
	 */
	@Override
	public void onStart() {
		//register this with event bus
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		//unregister this with event bus
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// requireContext throws if the fragment is not attached.
		Context context = requireContext();

		// Set the LayoutManager
		WrapContentLinearLayoutManager wrapContentLinearLayoutManager
				= new WrapContentLinearLayoutManager(context);
		mApplicationsRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);

		/*
		  We don't load apps here, they are loaded in refreshAvailableApps
		  once onMessageEvent receives the matching navigation event.
		    */

		mLoadingDots.setVisibility(View.VISIBLE);
		mLoadingDots.startAnimation();

		// The list stays hidden, unclickable and disabled until refreshAvailableApps reveals it
		// for an event whose isLoadItems is true.
		final ViewGroup v = mApplicationsRecyclerView;
		if (v != null) {
			v.setClickable(false);
			v.setEnabled(false);
			v.setVisibility(View.GONE);
		}

		// Without this call the options menu callbacks above are never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onVipSelected(Rule rule) {
		// Invoked by the adapter, which receives this fragment as its click listener.
		FragmentActivity fragmentActivity = getActivity();

		if (fragmentActivity == null || !isAdded()) {
			//fragment is not attached
			return;
		}

		// The database and adapter work runs on the UI thread; the detach check above happens
		// before it is queued.
		fragmentActivity.runOnUiThread(() -> {

			if (vipAccessEvent == null) {
				//null over here means that this fragment has been destroyed
				// doing something on null objects won't work
				return;
			}

			//save the vip selection to the shared preferences
			updateRule(fragmentActivity, rule);
			try {

				DataSaverDatabaseHelper dataSaverDatabaseHelper =
						DataSaverDatabaseHelper.getHelper(fragmentActivity);
				Dao<VipSelectedAppEntity, Integer>
						vipSelectedAppEntityDao = dataSaverDatabaseHelper
						.getVipSelectedAppEntityDao();

				final SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

				// Takes the first row whose vipSlotId equals the parent's appSlotId; with no such
				// row the slot stays unchanged.
				VipSelectedAppEntity selectedAppEntity =
						vipSelectedAppEntityDao
								.queryBuilder()
								.where()
								.eq("vipSlotId", vipAccessEvent.appSlotId)
								.queryForFirst();

				if (selectedAppEntity != null) {

					//fill the vip slot with the selected app
					selectedAppEntity.setPackageName(
							rule.info.packageName
					);
					selectedAppEntity.setAppName(
							rule.name
					);
					selectedAppEntity.setIconId(
							rule.info.applicationInfo.icon
					);
					selectedAppEntity.setVipSlotStatus(
							VipSlotStatus.Filled
					);
					// Package, name, icon and Filled status are written back to the same row.
					vipSelectedAppEntityDao.update(selectedAppEntity);

					//allowing internet access for this app
					prefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
					// Both flags are set false before updateRule persists them. A flag equal to
					// its default has its key removed; otherwise false is stored.
					rule.wifi_blocked = false;
					rule.screen_wifi = false;

				// Flags are copied to related packages only once a list has loaded, because the
				// related lookup needs that list.
				if (mApplications != null && mApplications.size() > 0) {
					updateRule(fragmentActivity, rule, true, mApplications);
				}

				vipAppsAdapter.notifyDataSetChanged();
			}
			} catch (SQLException e) {
				// On a SQLException the stack trace is printed and the remaining slot and
				// preference updates are skipped.
				e.printStackTrace();
			}

		});
	}

	/**
	 * After 1200 ms the load starts and the list is revealed at once, before onPostExecute
	 * delivers data.
	 */
	@Override
	public void refreshAvailableApps(Context context, VipNavigationEvent vipNavigationEvent) {
		//re-query for available applications
		new Handler().postDelayed(()-> {
			new GetApplicationsList(context).execute();
			// When isLoadItems is false, the data still loads but the list stays hidden with the
			// dots animating.
			if (mApplicationsRecyclerView != null && vipNavigationEvent.isLoadItems()) {
				mApplicationsRecyclerView.setClickable(true);
				mApplicationsRecyclerView.setEnabled(true);
				mApplicationsRecyclerView.setVisibility(View.VISIBLE);
				mLoadingDots.stopAnimation();
				mLoadingDots.setVisibility(View.GONE);
			}
		}, 1200);
	}

	@Override
	public void refreshSelectedAppSlots(Context context) {
		// Calling this on the child always throws IllegalStateException.
		throw new IllegalStateException
				("Invalid invocation of this method. " +
				"This method can legally be called only from" +
				" VipParentFragment");
	}

	/**
	 * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
	 * this runs after the poster's current work.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onMessageEvent(VipNavigationEvent vipNavigationEvent) {
		VipFrame vipFrame = vipNavigationEvent.getVipFrame();

		//only the child reload frame triggers a refresh of the app list
		if (isAdded() && getContext() != null && vipFrame == VipFrame.RELOAD_CHILD) {
			this.refreshAvailableApps(getContext(), vipNavigationEvent);
		}
	}

	@Override
	public void onMessageFragment(Context context,
	                              VipParentFragmentToVipChildFragmentEvent vipParentFragmentToVipChildFragmentEvent) {
		//invoked only for message types for this fragment
        vipAccessEvent = vipParentFragmentToVipChildFragmentEvent;
        // Only the list is shown here; the loading dots keep their current state.
        final ViewGroup v = mApplicationsRecyclerView;
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void hideList() {
		//hide the app list
		final View v = mApplicationsRecyclerView;
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}
	
    /**
     * An IndexOutOfBoundsException during child layout is printed instead of propagating out of
     * the layout pass.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
         public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        //ignore index errors raised while laying out the children
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The "vip" file keeps an entry, true, only for selected packages; deselecting removes the
     * key.
     */
    public void updateRule(final Context context, final Rule rule) {
		final SharedPreferences prefs = context.getSharedPreferences("vip", Context.MODE_PRIVATE);
		if (rule.vip_selected)
			prefs.edit().putBoolean(rule.info.packageName, true).apply();
		else
			prefs.edit().remove(rule.info.packageName).apply();
	}

	/**
	 * Each flag goes to its own file keyed by package name. Flags that have defaults are stored
	 * only when they differ: wifi_blocked false with wifi_default true stores false, and both
	 * false removes the key. apply and notify are stored only when false. The flags are then
	 * copied to related packages by recursion.
	 */
	private void updateRule(final Context context, final Rule rule, final boolean related, List<Rule> listRule) {
        final SharedPreferences prefWifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        final SharedPreferences prefOther = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        final SharedPreferences prefApply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        final SharedPreferences prefScreenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        final SharedPreferences prefScreenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        final SharedPreferences prefRoaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        final SharedPreferences prefNotify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Wi-Fi
        if (rule.wifi_blocked == rule.wifi_default)
            prefWifi.edit().remove(rule.info.packageName).apply();
        else
            prefWifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        // Other
        if (rule.other_blocked == rule.other_default)
            prefOther.edit().remove(rule.info.packageName).apply();
        else
            prefOther.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        // Apply
        if (rule.apply)
            prefApply.edit().remove(rule.info.packageName).apply();
        else
            prefApply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        // Screen Wi-Fi
        if (rule.screen_wifi == rule.screen_wifi_default)
            prefScreenWifi.edit().remove(rule.info.packageName).apply();
        else
            prefScreenWifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        // Screen other apps
        if (rule.screen_other == rule.screen_other_default)
            prefScreenOther.edit().remove(rule.info.packageName).apply();
        else
            prefScreenOther.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        // Roaming
        if (rule.roaming == rule.roaming_default)
            prefRoaming.edit().remove(rule.info.packageName).apply();
        else
            prefRoaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        // Notify
        if (rule.notify)
            prefNotify.edit().remove(rule.info.packageName).apply();
        else
            prefNotify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

		// Runs after all seven files are written, so updateChanged sees the stored values.
		rule.updateChanged(context);

  
        List<Rule> listModified = new ArrayList<>();

        // Every rule in listRule whose package matches a related name gets all seven flags copied
        // and is queued for its own persist.
        for (String pkg : rule.related) {
            for (Rule other : listRule) {
                if (other.info.packageName.equals(pkg)) {
                    other.wifi_blocked = rule.wifi_blocked;
                    other.other_blocked = rule.other_blocked;
                    other.apply = rule.apply;
                    other.screen_wifi = rule.screen_wifi;
                    other.screen_other = rule.screen_other;
                    other.roaming = rule.roaming;
                    other.notify = rule.notify;
                    listModified.add(other);
                }
            }
		}


	if (related) {
			// Only the top call copies the list, so the removals below leave mApplications intact;
			// recursive calls share the copy.
			listRule = new ArrayList<Rule>(listRule);
	}
		// Removing the rule and its modified relatives ends recursion. If A relates to B and B to
		// A, the top call removes both, so B's call finds no A left and stops.
		listRule.remove(rule);

		for (Rule _rule : listModified)
			listRule.remove(_rule);
		for (Rule _rule : listModified)
			updateRule(context, _rule, false, listRule);

        // Only the top call cancels the notification whose id is the app's uid, reloads
        // BlockerService and tells the activity, so each happens once per pick.
        if (related) {
            NotificationManagerCompat.from(context).cancel(rule.info.applicationInfo.uid);

	BlockerService.reload( "rule changed",context,"ManageSecurityAlertActivity 595");

            EventBus.getDefault().post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }
    
    
}
