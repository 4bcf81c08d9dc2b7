// Stand-in for the Facebook SDK 3 LoginButton: pressing it signs in at once (no sign-in screen):
// a new Session, set as the active one, is opened with a made-up access token.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    // The stand-in's sign-in grants what is asked, so nothing is kept.
    public void setReadPermissions(List<String> permissions) {
    }

    private void logIn() {
        Session session = new Session(getContext());
        Session.setActiveSession(session);
        session.openForRead();
    }
}
