package com.zalvera.nativeservices.resources;

public final class R
{
	public static final class string
	{
		public static int com_crashlytics_android_build_id = 2131951687;
		public static int default_web_client_id = 2131951730;
		public static int gcm_defaultSenderId = 2131951993;
		public static int gcm_im_sender_id = 2131951994;
		public static int google_api_key = 2131951995;
		public static int google_app_id = 2131951996;
		public static int google_crash_reporting_api_key = 2131951997;
		public static int google_storage_bucket = 2131951998;
		public static int project_id = 2131952209;

		private string(){}
	}

	private R(){}
}
