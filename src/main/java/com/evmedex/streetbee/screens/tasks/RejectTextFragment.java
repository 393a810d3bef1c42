/*
 * Displays the rejection reason of one task, taken from mTaskItem or, after the fragment is
 * recreated, from its saved state.
 */
package com.evmedex.streetbee.screens.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;

public class RejectTextFragment extends BaseFragment {


    /**
     * Must be set before the view is created; it is kept in the saved state for a recreated
     * fragment.
     */
    public TaskItem mTaskItem;

    TextView tvReject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.setEnableSliding(true);
        View root = inflater.inflate(R.layout.reject_text_fragment, null);
        // Reads the task under the same key that onSaveInstanceState writes, so a recreated
        // fragment still has its task.
        if (savedInstanceState != null)
            mTaskItem = (TaskItem) savedInstanceState.getSerializable(ViewTaskFragment.ARGUMENT_TASK);
        tvReject = (TextView) root.findViewById(R.id.text_view_reject);
        tvReject.setText(mTaskItem.getRejectedReason());
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("reject_screen");
        }
        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ViewTaskFragment.ARGUMENT_TASK, mTaskItem);
    }

    @Override
    public void onBackPressed() {

    }

}
