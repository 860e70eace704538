package com.bravafen.lines;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int global_highscores_spinnerfilter_array=0x7f040000;
        public static final int highscores_spinnerfilter_array=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int balls5=0x7f020000;
        public static final int board5=0x7f020001;
        public static final int board5_dark=0x7f020002;
        public static final int highest_score=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int score=0x7f020005;
        public static final int scorefont=0x7f020006;
        public static final int sl_icon_badge=0x7f020007;
    }
    public static final class id {
        public static final int btOK=0x7f070009;
        public static final int btReset=0x7f07000a;
        public static final int btUndo=0x7f07000b;
        public static final int cbAccelerateBallsAnimation=0x7f070010;
        public static final int cbSubmitOnline=0x7f070004;
        public static final int cbUseDarkBackground=0x7f070011;
        public static final int etEmail=0x7f070008;
        public static final int etRankName=0x7f070003;
        public static final int etUsername=0x7f070007;
        public static final int lvRecords=0x7f070006;
        public static final int rbEasy=0x7f07000d;
        public static final int rbHard=0x7f07000f;
        public static final int rbNormal=0x7f07000e;
        public static final int rgGameMode=0x7f07000c;
        public static final int spinnerFilter=0x7f070005;
        public static final int tvRank=0x7f070001;
        public static final int tvRankName=0x7f070002;
        public static final int tvScore=0x7f070000;
    }
    public static final class layout {
        public static final int game_over=0x7f030000;
        public static final int global_high_scores=0x7f030001;
        public static final int global_high_scores_list_item=0x7f030002;
        public static final int global_profile=0x7f030003;
        public static final int high_scores=0x7f030004;
        public static final int high_scores_list_item=0x7f030005;
        public static final int menu=0x7f030006;
        public static final int multiline_spinner_dropdown_item=0x7f030007;
        public static final int options=0x7f030008;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int firstrun_button_ok=0x7f050021;
        public static final int firstrun_message=0x7f050048;
        public static final int game_exitdialog_message=0x7f050009;
        public static final int game_exitdialog_no=0x7f05000b;
        public static final int game_exitdialog_yes=0x7f05000a;
        public static final int game_newgamedialog_message=0x7f050003;
        public static final int game_newgamedialog_no=0x7f050005;
        public static final int game_newgamedialog_yes=0x7f050004;
        public static final int game_path_not_found=0x7f050001;
        public static final int game_this_game_is_over=0x7f050002;
        public static final int game_undodialog_message=0x7f050006;
        public static final int game_undodialog_no=0x7f050008;
        public static final int game_undodialog_yes=0x7f050007;
        public static final int gameover_button_ok=0x7f050017;
        public static final int gameover_head=0x7f050011;
        public static final int gameover_player=0x7f050016;
        public static final int gameover_rank_name=0x7f050015;
        public static final int gameover_rank_no=0x7f050013;
        public static final int gameover_rank_yes=0x7f050014;
        public static final int gameover_score=0x7f050012;
        public static final int gameover_submit_online=0x7f050023;
        public static final int global_highscores_button_close=0x7f050025;
        public static final int global_highscores_head=0x7f050024;
        public static final int global_highscores_list_record_sh=0x7f05001c;
        public static final int global_profile_button_ok=0x7f050029;
        public static final int global_profile_email=0x7f050028;
        public static final int global_profile_head=0x7f050026;
        public static final int global_profile_username=0x7f050027;
        public static final int highscores_button_close=0x7f050019;
        public static final int highscores_button_global=0x7f050022;
        public static final int highscores_button_reset=0x7f05001a;
        public static final int highscores_head=0x7f050018;
        public static final int highscores_list_empty=0x7f05001d;
        public static final int highscores_list_record_sh=0x7f05001b;
        public static final int highscores_resetdialog_message=0x7f05001e;
        public static final int highscores_resetdialog_no=0x7f050020;
        public static final int highscores_resetdialog_yes=0x7f05001f;
        public static final int menu_exit=0x7f050010;
        public static final int menu_high_scores=0x7f05000e;
        public static final int menu_new_game=0x7f05000d;
        public static final int menu_options=0x7f050030;
        public static final int menu_resume=0x7f05000c;
        public static final int menu_undo=0x7f05000f;
        public static final int options_about_head=0x7f050040;
        public static final int options_about_info=0x7f050041;
        public static final int options_about_open_google_play_page=0x7f050042;
        public static final int options_about_show_recent_changes=0x7f050043;
        public static final int options_button_close=0x7f050032;
        public static final int options_gamemode_head=0x7f050033;
        public static final int options_gamemode_info=0x7f050034;
        public static final int options_gamemode_mode0=0x7f050035;
        public static final int options_gamemode_mode0_info=0x7f050036;
        public static final int options_gamemode_mode1=0x7f050037;
        public static final int options_gamemode_mode1_info=0x7f050038;
        public static final int options_gamemode_mode2=0x7f050039;
        public static final int options_gamemode_mode2_info=0x7f05003a;
        public static final int options_gamemode_note=0x7f05003b;
        public static final int options_globalhighscores_head=0x7f05003c;
        public static final int options_globalhighscores_info=0x7f05003d;
        public static final int options_globalhighscores_note=0x7f05003f;
        public static final int options_globalhighscores_set_up_profile=0x7f05003e;
        public static final int options_head=0x7f050031;
        public static final int options_pref_accelerateballsanimation=0x7f050046;
        public static final int options_pref_head=0x7f050044;
        public static final int options_pref_info=0x7f050045;
        public static final int options_pref_usedarkbackground=0x7f050047;
        public static final int scoreloop_failure=0x7f05002b;
        public static final int scoreloop_retrieving_scores=0x7f05002c;
        public static final int scoreloop_retrieving_user_info=0x7f05002d;
        public static final int scoreloop_submitting_score=0x7f05002f;
        public static final int scoreloop_submitting_user_info=0x7f05002e;
        public static final int scoreloop_success=0x7f05002a;
    }
    public static final class style {
        public static final int transparentActivity=0x7f060000;
        public static final int transparentDimActivity=0x7f060001;
    }
}
