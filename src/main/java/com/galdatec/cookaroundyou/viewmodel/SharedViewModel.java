/*
 * Holds one observable Integer: setCount publishes a value, and getCount hands the same LiveData
 * to every caller sharing this instance.
 */
package com.galdatec.cookaroundyou.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SharedViewModel extends ViewModel {
    private final MutableLiveData<Integer> selected = new MutableLiveData<Integer>();

    public Integer count = 0;
    public void setCount(Integer i) {
        selected.setValue(i);
    }

    public LiveData<Integer> getCount() {
        return selected;
    }
}
