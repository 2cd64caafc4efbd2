/*
 * Callback interface with a string-returning method and an Intent-taking method.
 */
package com.iflytek.xiri.scene;

import android.content.Intent;

public interface ISceneListener {

	public String a();

	public void a(Intent intent);

}
