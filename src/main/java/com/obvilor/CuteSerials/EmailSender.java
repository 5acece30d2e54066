package com.obvilor.CuteSerials;

import android.content.Intent;
import android.net.Uri;

public class EmailSender {
	/**
	 * Wraps an email to the given address, with its title, content and a JPEG attachment, in an
	 * ACTION_SEND intent.
	 */
	static public Intent getEmailSenderIntent(String address, String title, String content, Uri attachment)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL takes an array, so the one address is wrapped in one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra(Intent.EXTRA_STREAM, attachment);
		// Always image/jpeg, whatever file the Uri names.
		intent.setType("image/jpeg");
		return intent;
	}
}
