/*
 * Forwards an AppCompat activity's lifecycle, back-press, permission-result and activity-result
 * callbacks to a JavaScript implementation through com.tns.Runtime. The constructor registers the
 * instance with the runtime before any callback can arrive. Each override packs its arguments into
 * an Object array, or passes a null array when there are none, and calls the script method of the
 * same name. None of these overrides calls the superclass version on the Java side.
 */
package com.telralia.musicplayer;

import android.support.v7.app.AppCompatActivity;

import com.tns.JavaScriptImplementation;

/**
 * Names the script file that supplies the methods reached through callJSMethod.
 */
@JavaScriptImplementation(javaScriptFile = "./_embedded_script_.js")


public class Activity extends AppCompatActivity implements com.tns.NativeScriptHashCodeProvider {
	public Activity(){
		super();

		// Registering in the constructor links this object to its script counterpart before
		// onCreate is dispatched.
		com.tns.Runtime.initInstance(this);
	}

	protected void onCreate(android.os.Bundle param_0) {
		// Arguments are stored in declaration order, and the script receives them by position.
		java.lang.Object[] packagedParams = new java.lang.Object[1];
		packagedParams[0] = param_0;

		com.tns.Runtime.callJSMethod(this, "onCreate", void.class, packagedParams);
	}

	protected void onSaveInstanceState(android.os.Bundle param_0) {
		java.lang.Object[] packagedParams = new java.lang.Object[1];
		packagedParams[0] = param_0;

		com.tns.Runtime.callJSMethod(this, "onSaveInstanceState", void.class, packagedParams);
	}

	protected void onStart() {

		// A null array marks a call with no arguments.
		com.tns.Runtime.callJSMethod(this, "onStart", void.class, (Object[])null);
	}

	protected void onStop() {

		com.tns.Runtime.callJSMethod(this, "onStop", void.class, (Object[])null);
	}

	protected void onDestroy() {

		com.tns.Runtime.callJSMethod(this, "onDestroy", void.class, (Object[])null);
	}

	public void onBackPressed() {

		com.tns.Runtime.callJSMethod(this, "onBackPressed", void.class, (Object[])null);
	}

	public void onRequestPermissionsResult(int param_0, java.lang.String[] param_1, int[] param_2) {
		java.lang.Object[] packagedParams = new java.lang.Object[3];
		// The int request code is autoboxed to Integer when it is stored in the Object array.
		packagedParams[0] = param_0;
		packagedParams[1] = param_1;
		packagedParams[2] = param_2;

		com.tns.Runtime.callJSMethod(this, "onRequestPermissionsResult", void.class, packagedParams);
	}

	protected void onActivityResult(int param_0, int param_1, android.content.Intent param_2) {
		java.lang.Object[] packagedParams = new java.lang.Object[3];
		packagedParams[0] = param_0;
		packagedParams[1] = param_1;
		packagedParams[2] = param_2;

		com.tns.Runtime.callJSMethod(this, "onActivityResult", void.class, packagedParams);
	}

	/**
	 * This method and the one below expose the inherited equals and hashCode under separate names,
	 * which gives the NativeScriptHashCodeProvider side access to the base implementations.
	 */
	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

}
