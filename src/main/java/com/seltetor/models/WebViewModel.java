package com.seltetor.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Tells the activity when a web page it waits for has loaded.
 */
public class WebViewModel extends ViewModel {
	/**
	 * Final, so one LiveData lives as long as the model. Off the main thread, use postValue
	 * instead of setValue.
	 */
	private final MutableLiveData<ShouldPerformDelayedTransition> webViewLoaded = new MutableLiveData<>();

	public MutableLiveData<ShouldPerformDelayedTransition> getWebViewLoaded() {
		return webViewLoaded;
	}
}
