package io.dcloud.feature.speech.baidu;

public final class R {
	
	private R() {
	}

	public static final class id {
		private id() {
		}

		public static int voiceDialogContent = 2131165555;
		public static int voiceDialogRootView = 2131165556;
		public static int voiceDialogTitle = 2131165557;
		public static int voiceToTextAnimationIV = 2131165558;
		public static int voiceToTextAnimationLayout = 2131165559;
	}

	public static final class layout {
		private layout() {
		}

		public static int speech_dialog = 2131361883;
	}

	public static final class drawable {
		private drawable() {
		}

		public static int browser_voice_dialog_content_bg = 2131099737;
		public static int default_ptr_rotate = 2131099839;
		public static int voice_dialog_voice_icon = 2131099915;
	}

	public static final class string {
		private string() {
		}

		public static int dcloud_feature_speech_baidu_error_appkey_message_format = 2131558552;
		public static int dcloud_feature_speech_baidu_error_appkey_not_match = 2131558553;
		public static int dcloud_feature_speech_baidu_error_no_audio_voice_assistant_get = 2131558554;
		public static int dcloud_feature_speech_baidu_error_no_network = 2131558555;
		public static int dcloud_feature_speech_baidu_exception_distinguish = 2131558556;
		public static int dcloud_feature_speech_baidu_exception_distinguish_engine_idle = 2131558557;
		public static int dcloud_feature_speech_baidu_exception_long_voice_distinguish_done = 2131558558;
		public static int dcloud_feature_speech_baidu_exception_not_call_release = 2131558559;
		public static int dcloud_feature_speech_baidu_fixmessage_check_appid_appkey_again = 2131558560;
		public static int dcloud_feature_speech_baidu_msg_asset_check_done = 2131558561;
		public static int dcloud_feature_speech_baidu_msg_asset_file_loss = 2131558562;
		public static int dcloud_feature_speech_baidu_msg_asset_file_loss_fix = 2131558563;
		public static int dcloud_feature_speech_baidu_msg_file_path_check_done = 2131558564;
		public static int dcloud_feature_speech_baidu_msg_file_path_not_exist = 2131558565;
		public static int dcloud_feature_speech_baidu_msg_file_path_not_exist_fix = 2131558566;
		public static int dcloud_feature_speech_baidu_msg_listening_now = 2131558567;
		public static int dcloud_feature_speech_baidu_msg_param_error_format = 2131558569;
		public static int dcloud_feature_speech_baidu_msg_param_error_format_fix = 2131558570;
		public static int dcloud_feature_speech_baidu_msg_param_error_format_fix_two = 2131558571;
		public static int dcloud_feature_speech_baidu_msg_res_check_done = 2131558572;
		public static int dcloud_feature_speech_baidu_msg_res_file_loss = 2131558573;
		public static int dcloud_feature_speech_baidu_msg_res_file_loss_fix = 2131558574;
		public static int dcloud_feature_speech_baidu_sb_text_check_again = 2131558575;
		public static int dcloud_feature_speech_baidu_sb_text_error = 2131558576;
		public static int dcloud_feature_speech_baidu_sb_text_fix_method = 2131558577;
		public static int dcloud_feature_speech_baidu_sb_text_no_error_report = 2131558578;
		public static int dcloud_feature_speech_baidu_sb_text_success_no_error = 2131558579;
		public static int dcloud_feature_speech_baidu_sdk_fix_message_step = 2131558580;
		public static int dcloud_feature_speech_baidu_text_appid_empty = 2131558581;
		public static int dcloud_feature_speech_baidu_text_appid_fill = 2131558582;
		public static int dcloud_feature_speech_baidu_text_appkey_empty = 2131558583;
		public static int dcloud_feature_speech_baidu_text_appkey_fill = 2131558584;
		public static int dcloud_feature_speech_baidu_text_check_android_permission = 2131558585;
		public static int dcloud_feature_speech_baidu_text_check_android_so = 2131558586;
		public static int dcloud_feature_speech_baidu_text_check_appid_appkey = 2131558587;
		public static int dcloud_feature_speech_baidu_text_check_package_name = 2131558588;
		public static int dcloud_feature_speech_baidu_text_copy_permission_from_manifest = 2131558589;
		public static int dcloud_feature_speech_baidu_text_jni_dir = 2131558590;
		public static int dcloud_feature_speech_baidu_text_jni_error_msg_one = 2131558591;
		public static int dcloud_feature_speech_baidu_text_jni_error_msg_three = 2131558592;
		public static int dcloud_feature_speech_baidu_text_jni_error_msg_two = 2131558593;
		public static int dcloud_feature_speech_baidu_text_jni_fix_message = 2131558594;
		public static int dcloud_feature_speech_baidu_text_loss_permission = 2131558595;
		public static int dcloud_feature_speech_baidu_text_recognition = 2131558596;
		public static int dcloud_feature_speech_baidu_text_secretkey_empty = 2131558597;
		public static int dcloud_feature_speech_baidu_text_secretkey_fill = 2131558598;
		public static int dcloud_feature_speech_baidu_text_vertify_offline_bsg = 2131558599;
		public static int dcloud_feature_speech_baidu_text_vertify_out_audio = 2131558600;
	}

}
