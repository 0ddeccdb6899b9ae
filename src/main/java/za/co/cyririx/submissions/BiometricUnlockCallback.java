/*
 * Connects a system biometric prompt to MainActivity: success runs the given unlock action, and an
 * error shows its message as status and clears the unlocking and loading flags.
 */
package za.co.cyririx.submissions;

import android.hardware.biometrics.BiometricPrompt;

class BiometricUnlockCallback extends BiometricPrompt.AuthenticationCallback {
  final MainActivity activity;
  final Runnable unlock;
  BiometricUnlockCallback(MainActivity activity,Runnable unlock){this.activity=activity;this.unlock=unlock;}
  @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){unlock.run();}
  @Override public void onAuthenticationError(int code,CharSequence message){activity.files.status=message.toString();activity.unlocking=false;activity.loading=false;activity.changed();}
}
