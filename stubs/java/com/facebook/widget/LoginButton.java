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
    private List<String> readPermissions;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    private void logIn() {
        Session session = new Session(getContext());
        Session.setActiveSession(session);
        session.openForRead(readPermissions);
    }
}
