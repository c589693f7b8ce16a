/*
 * Once COMPLETED or CANCELED, a login reports nothing more until another LaunchURL starts over.
 */
package com.evrivel.mobile.eossdk;

/**
 * Where the login started by LaunchURL stands; CompleteLogin and CancelLogin act only while it is
 * IN_PROGRESS.
 */
enum LoginState
{
	NONE,
	IN_PROGRESS,
	COMPLETED,
	CANCELED,
}
