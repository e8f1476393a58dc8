package com.evmerix.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.evmerix.core.AppConstants;
import com.evmerix.ds.Settings;
import com.evmerix.web.APIGetSettingsDetails;

/**
 * This fragment does background tasks, independent of the UI and remains active
 * in memory even after the UI is destroyed (i.e. during orientation changes).
 * 
 */
public class GetSettingsFragment extends Fragment {

	private boolean mIsTaskRunning;

	/**
	 * Callback interface through which the fragment will report the task's
	 * progress and results back to the Activity.
	 */
	public interface GetSettingsCallBack {

		void onGetSettingsFailure(String errorMsg);

		void onGetSettingsSuccess(Settings settings);

		void onGetSettingsAttach();
	}

	private GetSettingsCallBack mCallbacks;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (GetSettingsCallBack) activity;
		// A request from before a configuration change is still running. The newly attached
		// activity is told through onGetSettingsAttach.
		if (mIsTaskRunning) {
			mCallbacks.onGetSettingsAttach();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	public void getSettings() {
		// Set before the request starts, so an attach that happens mid-request reports it.
		mIsTaskRunning = true;
		new APIGetSettingsDetails().executeAPI(new APIGetSettingsDetails().new GetSettingsListener() {

            @Override
            protected void onError(String errorMsg) {
                AppConstants.longInfo("onFailure");
                // A failure that arrives while detached is dropped. The flag is still cleared
                // below.
                if (mCallbacks != null) {
                    mCallbacks.onGetSettingsFailure(errorMsg);
                }
                // Cleared after reporting on both paths, so a later attach no longer signals a
                // running request.
                mIsTaskRunning = false;
            }

            @Override
            protected void onSettingsLoaded(Settings setting) {
                AppConstants.longInfo("onSuccess");
                if (mCallbacks != null) {
                    mCallbacks.onGetSettingsSuccess(setting);
                }
                mIsTaskRunning = false;
            }
		});
	}

}
