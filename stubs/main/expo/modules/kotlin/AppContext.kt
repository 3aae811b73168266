/*
 * Stand-in for the Expo runtime's app context: what the host hands a module, the Android context
 * and the activity in front.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
