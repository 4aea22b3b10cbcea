package com.bellania.WeddingFrames;

public final class R {
    public static final class array {
        public static final int entries_lang=0x7f050000;
        public static final int entryvalues_lang=0x7f050001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f060000;
        public static final int black=0x7f060005;
        public static final int dGrey=0x7f060003;
        public static final int lGrey=0x7f060004;
        public static final int main=0x7f060001;
        public static final int mainL=0x7f060002;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int b_add_from_camera=0x7f020001;
        public static final int b_add_from_gallery=0x7f020002;
        public static final int b_done=0x7f020003;
        public static final int b_question=0x7f020004;
        public static final int b_reset=0x7f020005;
        public static final int b_rotate_left=0x7f020006;
        public static final int b_rotate_right=0x7f020007;
        public static final int b_save=0x7f020008;
        public static final int b_share=0x7f020009;
        public static final int b_undo=0x7f02000a;
        public static final int bgr=0x7f02000b;
        public static final int bgr_line=0x7f02000c;
        public static final int bgr_rapport=0x7f02000d;
        public static final int bgr_rapport_tile_repeat=0x7f02000e;
        public static final int bgr_tile_repeat=0x7f02000f;
        public static final int bor1_1=0x7f020010;
        public static final int bor1_1red=0x7f020011;
        public static final int bor2_3=0x7f020012;
        public static final int bor2_3red=0x7f020013;
        public static final int bor3_2=0x7f020014;
        public static final int bor3_2red=0x7f020015;
        public static final int bor3_4=0x7f020016;
        public static final int bor3_4red=0x7f020017;
        public static final int bor4_3=0x7f020018;
        public static final int bor4_3red=0x7f020019;
        public static final int button_style=0x7f02001a;
        public static final int camera_crop_height=0x7f02001b;
        public static final int camera_crop_width=0x7f02001c;
        public static final int help=0x7f02001d;
        public static final int home=0x7f02001e;
        public static final int icon=0x7f02001f;
        public static final int icon_settings=0x7f020020;
        public static final int image_container=0x7f020021;
        public static final int indicator_autocrop=0x7f020022;
        public static final int menu_camera=0x7f020023;
        public static final int menu_cancel=0x7f020024;
        public static final int menu_gallery=0x7f020025;
        public static final int photo_frames=0x7f020026;
        public static final int star=0x7f020027;
        public static final int start_center=0x7f020028;
        public static final int stub=0x7f020029;
    }
    public static final class id {
        public static final int TextView01=0x7f090026;
        public static final int adView=0x7f090019;
        public static final int adView2=0x7f090007;
        public static final int adView3=0x7f090018;
        public static final int add_from_camera=0x7f090010;
        public static final int add_from_gallary=0x7f090012;
        public static final int buttonsWrapper=0x7f09000b;
        public static final int done_button=0x7f090002;
        public static final int effectResultRelLayout=0x7f090013;
        public static final int effectsGridView=0x7f09001e;
        public static final int favoritesButton=0x7f090009;
        public static final int favoritesCount=0x7f09001d;
        public static final int favoritesIcon=0x7f09001b;
        public static final int favoritesLayout=0x7f09001a;
        public static final int favoritesTxt=0x7f09001c;
        public static final int grid_item=0x7f09001f;
        public static final int headerLayout=0x7f090008;
        public static final int help_button=0x7f090003;
        public static final int help_image=0x7f090024;
        public static final int icon=0x7f09002a;
        public static final int image1=0x7f090022;
        public static final int imageBorder=0x7f090021;
        public static final int imageViewLogo=0x7f090029;
        public static final int image_dialog_root=0x7f090023;
        public static final int infoTxt=0x7f090027;
        public static final int label=0x7f09002b;
        public static final int lastSelectedPhoto1=0x7f09000d;
        public static final int lastSelectedPhoto2=0x7f09000e;
        public static final int lastSelectedPhoto3=0x7f09000f;
        public static final int lastSelectedWrapper=0x7f09000c;
        public static final int linearLayout1=0x7f090015;
        public static final int linearLayout2=0x7f090014;
        public static final int mainLayout=0x7f090006;
        public static final int multitouch_scale=0x7f090028;
        public static final int pager_container=0x7f09000a;
        public static final int progressBar=0x7f090025;
        public static final int relLayoutGrid=0x7f090020;
        public static final int reset_button=0x7f090001;
        public static final int rotate_button_clockwise=0x7f090004;
        public static final int rotate_button_counterclockwise=0x7f090005;
        public static final int saveButton=0x7f090016;
        public static final int shareButton=0x7f090017;
        public static final int textView=0x7f090011;
        public static final int undo_button=0x7f090000;
    }
    public static final class layout {
        public static final int buttons_bar_bottom=0x7f030000;
        public static final int buttons_bar_left=0x7f030001;
        public static final int buttons_bar_right=0x7f030002;
        public static final int buttons_bar_top=0x7f030003;
        public static final int effect=0x7f030004;
        public static final int effect_from_camera=0x7f030005;
        public static final int effect_from_gallery=0x7f030006;
        public static final int effect_result=0x7f030007;
        public static final int favorites=0x7f030008;
        public static final int grid_item=0x7f030009;
        public static final int grid_item_pager=0x7f03000a;
        public static final int help_dialog=0x7f03000b;
        public static final int main=0x7f03000c;
        public static final int multitouch_scale=0x7f03000d;
        public static final int progress=0x7f03000e;
        public static final int row_item=0x7f03000f;
    }
    public static final class string {
        public static final int addToFavoritesError=0x7f07001f;
        public static final int addedToFavorites=0x7f07001e;
        public static final int app_err_bad_crop=0x7f070006;
        public static final int app_err_bad_internet=0x7f070003;
        public static final int app_err_fetch_urls=0x7f070004;
        public static final int app_err_no_internet=0x7f070002;
        public static final int app_err_no_sd=0x7f070005;
        public static final int app_market_url=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int app_needs_rate=0x7f070007;
        public static final int b_add_from_camera=0x7f070033;
        public static final int b_add_from_gallery=0x7f070034;
        public static final int b_save=0x7f070035;
        public static final int b_share=0x7f070036;
        public static final int choosePhoto=0x7f070012;
        public static final int choosePhotoCamera=0x7f070014;
        public static final int choosePhotoCancel=0x7f070016;
        public static final int choosePhotoGallery=0x7f070015;
        public static final int choosePhotoTitle=0x7f070013;
        public static final int done_button=0x7f07002d;
        public static final int effectsList=0x7f07000b;
        public static final int favoritesTxt=0x7f070022;
        public static final int fromLastSelected=0x7f070027;
        public static final int helpToast=0x7f07001b;
        public static final int help_button=0x7f070032;
        public static final int langDialogTitle=0x7f070025;
        public static final int langSummary=0x7f070026;
        public static final int langTitle=0x7f070024;
        public static final int load_more=0x7f070011;
        public static final int loadingFrame=0x7f07000f;
        public static final int loadingResult=0x7f070010;
        public static final int loadingSplash=0x7f07000e;
        public static final int photo_frames_head=0x7f070008;
        public static final int processing=0x7f07000c;
        public static final int rateTitle=0x7f07002c;
        public static final int removeFromFavoritesError=0x7f070021;
        public static final int removedFromFavorites=0x7f070020;
        public static final int resetToast=0x7f07001c;
        public static final int reset_button=0x7f07002e;
        public static final int rotate_button_clockwise=0x7f070031;
        public static final int rotate_button_counterclockwise=0x7f070030;
        public static final int saveButtonTxt=0x7f070017;
        public static final int save_head=0x7f07000a;
        public static final int savedInGallery=0x7f070019;
        public static final int savedInGalleryMax=0x7f07001a;
        public static final int select_frame_head=0x7f070009;
        public static final int sendLogFail=0x7f07002b;
        public static final int sendLogSucess=0x7f07002a;
        public static final int sendLogSummary=0x7f070029;
        public static final int sendLogTitle=0x7f070028;
        public static final int settings=0x7f070023;
        public static final int shareButtonTxt=0x7f070018;
        public static final int top_bar_backgroundn=0x7f070037;
        public static final int undoToast=0x7f07001d;
        public static final int undo_button=0x7f07002f;
        public static final int uploading=0x7f07000d;
    }
    public static final class style {
        public static final int myHelpDialogTheme=0x7f080000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
