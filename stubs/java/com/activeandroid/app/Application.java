// Stand-in for ActiveAndroid: the Application base class; the subclass calls ActiveAndroid.initialize itself.
package com.activeandroid.app;

public class Application extends android.app.Application {
}
