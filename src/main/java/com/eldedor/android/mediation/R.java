package com.eldedor.android.mediation;

public final class R{
	public static final class anim{
		//AUTO GENERATED
	}
	public static final class attr{
		//AUTO GENERATED
		public static final int cornerOnLeftBottom = 2130771968;	
		public static final int cornerOnLeftTop = 2130771969;	
		public static final int cornerOnRightBottom = 2130771970;	
		public static final int cornerOnRightTop = 2130771971;	
		public static final int cornerRadius = 2130771972;	
		public static final int fitType = 2130771973;	
		public static final int mediaStyle = 2130771974;	

	}
	public static final class bool{
		//AUTO GENERATED
	}
	public static final class color{
		//AUTO GENERATED
		public static final int ad_action_color = 2131230720;	
		public static final int ad_description_color = 2131230721;	
		public static final int ad_title_color = 2131230722;	
		public static final int button_color = 2131230723;	
		public static final int button_color_h = 2131230724;	
		public static final int dialog_style_large_color_primary = 2131230728;	
		public static final int feeds_strip_ad_cta_color = 2131230729;	
		public static final int feeds_strip_v2_ad_description_text_color = 2131230730;	
		public static final int feeds_strip_v2_ad_shadow_color = 2131230731;	
		public static final int full_screen_text_color = 2131230732;	
		public static final int material_tag_text_color = 2131230733;	
		public static final int native_interstitial_ad_bg = 2131230734;	
		public static final int transparent_ad_cta_color = 2131230735;	
		public static final int transparent_ad_description_color = 2131230736;	
		public static final int transparent_ad_text_color = 2131230737;	
		public static final int white_ad_cta_color = 2131230738;	
		public static final int white_ad_description_color = 2131230739;	
		public static final int white_ad_text_color = 2131230740;	

	}
	public static final class dimen{
		//AUTO GENERATED
		public static final int activity_padding = 2131034118;	
		public static final int ad_corner = 2131034120;	
		public static final int ad_no_padding = 2131034121;	
		public static final int ad_padding = 2131034122;	
		public static final int ad_progress_size = 2131034123;	
		public static final int ad_tag_text_size = 2131034124;	
		public static final int album_media_padding = 2131034125;	
		public static final int banner_60_wider_cta_cta_height = 2131034126;	
		public static final int banner_60_wider_cta_height = 2131034127;	
		public static final int bar_description_text_size = 2131034128;	
		public static final int bar_title_text_size = 2131034129;	
		public static final int button_height = 2131034130;	
		public static final int button_width = 2131034131;	
		public static final int corner = 2131034132;	
		public static final int dialog_style_ad_padding = 2131034133;	
		public static final int dialog_style_button_height = 2131034134;	
		public static final int dialog_style_margin_bottom = 2131034135;	
		public static final int dialog_style_margin_top = 2131034136;	
		public static final int dialog_style_small_icon_margin = 2131034137;	
		public static final int dialog_style_small_v2_ad_padding = 2131034138;	
		public static final int dialog_style_small_v2_margin_bottom = 2131034139;	
		public static final int dialog_style_small_v3_icon_width = 2131034140;	
		public static final int dialog_style_text_small_size = 2131034112;	
		public static final int feeds_banner_ad_image_height = 2131034141;	
		public static final int feeds_button_padding = 2131034142;	
		public static final int feeds_button_text_large_size = 2131034113;	
		public static final int feeds_button_text_size = 2131034114;	
		public static final int feeds_cta_text_size = 2131034143;	
		public static final int feeds_strip_ad_image_height = 2131034144;	
		public static final int feeds_strip_ad_image_width = 2131034145;	
		public static final int feeds_strip_height = 2131034146;	
		public static final int feeds_strip_v2_ad_description = 2131034147;	
		public static final int feeds_strip_v2_ad_height = 2131034148;	
		public static final int feeds_strip_v2_ad_image_height = 2131034149;	
		public static final int feeds_strip_v2_ad_image_width = 2131034150;	
		public static final int feeds_strip_v2_ad_title = 2131034151;	
		public static final int feeds_text_size = 2131034115;	
		public static final int feeds_title_text_size = 2131034116;	
		public static final int full_screen_icon_corner = 2131034152;	
		public static final int full_screen_mopub_height = 2131034153;	
		public static final int full_screen_mopub_width = 2131034154;	
		public static final int half_icon_large_size = 2131034155;	
		public static final int hanging_string_width = 2131034156;	
		public static final int icon_corner = 2131034157;	
		public static final int icon_large_size = 2131034158;	
		public static final int icon_size = 2131034159;	
		public static final int ime_keyboard_banner_cta_height = 2131034160;	
		public static final int ime_keyboard_banner_cta_height_60 = 2131034161;	
		public static final int ime_keyboard_banner_cta_width = 2131034162;	
		public static final int ime_keyboard_banner_cta_width_60 = 2131034163;	
		public static final int ime_keyboard_banner_height = 2131034164;	
		public static final int ime_keyboard_banner_height_56 = 2131034165;	
		public static final int ime_keyboard_banner_height_60 = 2131034166;	
		public static final int ime_keyboard_banner_icon_size = 2131034167;	
		public static final int ime_keyboard_banner_tag_size = 2131034168;	
		public static final int ime_keyboard_banner_tag_size_56 = 2131034169;	
		public static final int interstitial_button_height = 2131034170;	
		public static final int interstitial_button_text_size = 2131034171;	
		public static final int interstitial_description_size = 2131034172;	
		public static final int interstitial_icon_size = 2131034173;	
		public static final int interstitial_title_size = 2131034174;	
		public static final int large_button_height = 2131034175;	
		public static final int max_button_width = 2131034176;	
		public static final int min_button_height = 2131034177;	
		public static final int min_button_width = 2131034178;	
		public static final int one_dp = 2131034179;	
		public static final int small_button_height = 2131034180;	
		public static final int small_button_padding = 2131034181;	
		public static final int small_button_width = 2131034182;	
		public static final int small_feeds_cta_text_size = 2131034183;	
		public static final int small_feeds_text_size = 2131034184;	
		public static final int small_feeds_title_text_size = 2131034185;	
		public static final int tag_height = 2131034186;	
		public static final int tag_margin = 2131034187;	
		public static final int tag_radius = 2131034188;	
		public static final int tag_width = 2131034189;	

	}
	public static final class drawable{
		//AUTO GENERATED
		public static final int ad_choice = 2130837504;	
		public static final int bg_dialog_style_small_v2_cta = 2130837505;	
		public static final int blue_pill_cta_bg = 2130837506;	
		public static final int dvc_close = 2130837507;	
		public static final int empty_icon = 2130837508;	
		public static final int feed_strip_label_background = 2130837509;	
		public static final int full_screen_cancel_bg = 2130837510;	
		public static final int full_screen_confirm_bg = 2130837511;	
		public static final int full_screen_cta_bg = 2130837512;	
		public static final int ime_keyboard_banner_ad_tag = 2130837513;	
		public static final int material_btn_bg = 2130837514;	
		public static final int material_tag_bg = 2130837515;	
		public static final int touchpal_icon_blue = 2130837516;	
		public static final int touchpal_icon_white = 2130837517;	
		public static final int transparent_material_bg = 2130837518;	
		public static final int transparent_material_cta_bg = 2130837519;	
		public static final int white_material_bg = 2130837520;	
		public static final int white_material_cta_bg = 2130837521;	
		public static final int white_pill_cta_bg = 2130837522;	

	}
	public static final class id{
		//AUTO GENERATED
		public static final int action = 2131296270;	
		public static final int ad_choice = 2131296276;	
		public static final int album = 2131296258;	
		public static final int banner = 2131296269;	
		public static final int banner_frame = 2131296274;	
		public static final int brand = 2131296278;	
		public static final int brand_icon = 2131296279;	
		public static final int close = 2131296271;	
		public static final int cta = 2131296265;	
		public static final int cta_shimmer = 2131296266;	
		public static final int cta_text = 2131296277;	
		public static final int crop = 2131296256;	
		public static final int description = 2131296264;	
		public static final int icon = 2131296262;	
		public static final int inner_active_banner = 2131296261;	
		public static final int inside = 2131296257;	
		public static final int keyboard_banner_ad_tag = 2131296272;	
		public static final int original = 2131296259;	
		public static final int progress = 2131296268;	
		public static final int tag = 2131296273;	
		public static final int tag_layout = 2131296275;	
		public static final int title = 2131296263;	
		public static final int title_bar = 2131296280;	
		public static final int webview = 2131296267;	

	}
	public static final class integer{
		//AUTO GENERATED
	}
	public static final class layout{
		//AUTO GENERATED
		public static final int custom_strip_embedded_material_layout = 2130968577;	
		public static final int dialog_style_large_cta_layout = 2130968578;	
		public static final int dialog_style_small_layout = 2130968579;	
		public static final int dialog_style_small_v4_layout = 2130968580;	
		public static final int dvc_material_activity_layout = 2130968581;	
		public static final int dvc_popup_layout = 2130968582;	
		public static final int feeds_strip_layout_60 = 2130968583;	
		public static final int feeds_strip_material_layout = 2130968584;	
		public static final int feeds_stripe_v2_material_layout = 2130968585;	
		public static final int full_bottom_material_layout = 2130968586;	
		public static final int full_screen_ad_layout_2 = 2130968587;	
		public static final int full_screen_ad_layout_4 = 2130968588;	
		public static final int full_screen_ad_layout_5 = 2130968589;	
		public static final int full_screen_brand_area_layout_blue = 2130968590;	
		public static final int full_screen_brand_area_layout_white = 2130968591;	
		public static final int full_v2_material_layout = 2130968592;	
		public static final int full_v5_material_layout = 2130968593;	
		public static final int full_v5_with_large_icon_ad_layout = 2130968594;	
		public static final int full_v6_material_layout = 2130968595;	
		public static final int full_v7_with_large_icon_material_layout = 2130968596;	
		public static final int ime_keyboard_banner_layout = 2130968597;	
		public static final int ime_keyboard_banner_layout_56_b = 2130968598;	
		public static final int iron_source_material_layout = 2130968599;	
		public static final int media_frame_layout = 2130968600;	
		public static final int title_bar_with_icon = 2130968601;	
		public static final int title_bar_with_icon_summary = 2130968602;	
		public static final int title_bar_without_icon = 2130968603;	

	}
	public static final class string{
		//AUTO GENERATED
		public static final int ad_no = 2131099649;	
		public static final int ad_tag = 2131099650;	
		public static final int ad_yes = 2131099651;	
		public static final int app_name = 2131099652;	
		public static final int open_connection = 2131099648;	

	}
	public static final class style{
		//AUTO GENERATED
		public static final int FeedsCardTitleTextStyle = 2131165184;	

	}
	public static final class styleable{
		//AUTO GENERATED
		public static final int[] MaterialImageView = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972};	
		public static final int MaterialImageView_cornerOnLeftBottom = 0;	
		public static final int MaterialImageView_cornerOnLeftTop = 1;	
		public static final int MaterialImageView_cornerOnRightBottom = 2;	
		public static final int MaterialImageView_cornerOnRightTop = 3;	
		public static final int MaterialImageView_cornerRadius = 4;	
		public static final int[] MaterialMediaView = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974};	
		public static final int MaterialMediaView_cornerOnLeftBottom = 0;	
		public static final int MaterialMediaView_cornerOnLeftTop = 1;	
		public static final int MaterialMediaView_cornerOnRightBottom = 2;	
		public static final int MaterialMediaView_cornerOnRightTop = 3;	
		public static final int MaterialMediaView_cornerRadius = 4;	
		public static final int MaterialMediaView_fitType = 5;	
		public static final int MaterialMediaView_mediaStyle = 6;	

	}
}
