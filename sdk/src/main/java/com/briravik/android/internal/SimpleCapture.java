/*
 * Turns a clicked view into a Click event and persists it, unless the view or an ancestor is
 * marked ignored. The event records the view's class and, when the view has an id, that id's
 * resource entry name. For a TextView it also records the text, unless text capture is off.
 */
package com.briravik.android.internal;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.briravik.android.core.Persist;

public class SimpleCapture {

    private final Persist persist;
    private final AppState appState;
    private final EventSuppressor eventSuppressor;

    public SimpleCapture(Persist persist, AppState appState, FragmentState fragmentState,
            EventSuppressor eventSuppressor) {
        this.persist = persist;
        this.appState = appState;
        this.eventSuppressor = eventSuppressor;
    }

    public void captureClick(View view) {
        if (eventSuppressor.isSuppressed(view)) {
            return;
        }
        EventProtos.Event.Click.Builder click = EventProtos.Event.Click.newBuilder()
                .setViewClass(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                // For android.R.id.button1 this yields button1.
                click.setViewId(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                // An id made at run time has no name.
            }
        }
        if (view instanceof TextView && !appState.isTextCaptureDisabled()) {
            // String.valueOf flattens the CharSequence, spans included, into plain text.
            click.setText(String.valueOf(((TextView) view).getText()));
        }
        persist.persist(appState.newEvent().setClick(click).build());
    }
}
