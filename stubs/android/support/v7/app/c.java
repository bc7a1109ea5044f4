package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated name of appcompat's AlertDialog (no class has this name): its
 * nested builder hands each call on to AlertDialog.Builder.
 */
public class c {

	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		public a b(String message) {
			builder.setMessage(message);
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** The dropped setter's argument is unknown: leaves the builder as it is. */
		public a a() {
			return this;
		}

		public AlertDialog b() {
			return builder.create();
		}
	}
}
