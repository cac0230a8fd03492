package com.dorvinex.common;

/**
 * The library's resource ids, grouped by resource type; each field is the R value of the same name.
 */
public final class AppResources {
    public static final class AnimRes {
        public static final int fade_in = R.anim.fade_in;
        public static final int fade_out = R.anim.fade_out;
        public static final int right_slide_in = R.anim.right_slide_in;
        public static final int right_slide_out = R.anim.right_slide_out;
        public static final int top_slide_in = R.anim.top_slide_in;
        public static final int top_slide_out = R.anim.top_slide_out;
    }

    public static final class ArrayRes {
        public static final int promote = R.array.promote;
    }

    public static final class Color {
        public static final int comment_highlight = R.color.comment_highlight;
        public static final int move_notation_highlight = R.color.move_notation_highlight;
    }

    public static final class DrawableRes {
        public static final int ic_file = R.drawable.ic_file;
        public static final int ic_folder = R.drawable.ic_folder;
        public static final int ic_pgn_default = R.drawable.ic_pgn_default;
        public static final int ic_pgn_recent = R.drawable.ic_pgn_recent;
        public static final int list_selector_brown = R.drawable.list_selector_brown;
        public static final int list_selector_green = R.drawable.list_selector_green;
        public static final int list_selector_white = R.drawable.list_selector_white;
    }

    public static final class Id {
        public static final int boardView = R.id.boardView;
        public static final int btnSelectDir = R.id.btnSelectDir;
        public static final int etFileName = R.id.etFileName;
        public static final int icPGNIcon = R.id.icPGNIcon;
        public static final int mcaListGames = R.id.mcaListGames;
        public static final int menu_context_delete = R.id.menu_context_delete;
        public static final int menu_context_share = R.id.menu_context_share;
        public static final int menu_new_file = R.id.menu_new_file;
        public static final int menu_up = R.id.menu_up;
        public static final int open_pgn = R.id.open_pgn;
        public static final int progressBar = R.id.progressBar;
        public static final int searchBox = R.id.searchBox;
        public static final int searchLayout = R.id.searchLayout;
        public static final int search_games = R.id.search_games;
        public static final int tvDummyGameHeader = R.id.tvDummyGameHeader;
        public static final int tvGameInfo = R.id.tvGameInfo;
        public static final int tvGameInfo2 = R.id.tvGameInfo2;
        public static final int tvItem = R.id.tvItem;
        public static final int undobar = R.id.undobar;
        public static final int undobar_button = R.id.undobar_button;
        public static final int undobar_message = R.id.undobar_message;
    }

    public static final class Layout2 {
        public static final int common_layout_games_list = R.layout.common_layout_games_list;
        public static final int file_browser_row = R.layout.file_browser_row;
        public static final int file_browser_row_header = R.layout.file_browser_row_header;
        public static final int fragment_file_browser = R.layout.fragment_file_browser;
        public static final int game_browser_row = R.layout.game_browser_row;
        public static final int layout_enter_filename = R.layout.layout_enter_filename;
    }

    public static final class MenuRes {
        public static final int contextual_file_options = R.menu.contextual_file_options;
        public static final int contextual_games_options = R.menu.contextual_games_options;
        public static final int menu_file_browser = R.menu.menu_file_browser;
        public static final int menu_games_browser = R.menu.menu_games_browser;
    }

    public static final class RawRes {
        public static final int eco = R.raw.eco;
    }

    public static final class StringRes {
        public static final int acc_black_won = R.string.acc_black_won;
        public static final int acc_board_filter_cleared = R.string.acc_board_filter_cleared;
        public static final int acc_draw = R.string.acc_draw;
        public static final int acc_eco = R.string.acc_eco;
        public static final int acc_elo = R.string.acc_elo;
        public static final int acc_ongoing_game = R.string.acc_ongoing_game;
        public static final int acc_round = R.string.acc_round;
        public static final int acc_white_won = R.string.acc_white_won;
        public static final int cancel = R.string.cancel;
        public static final int download_please_wait = R.string.download_please_wait;
        public static final int error = R.string.error;
        public static final int error_downloading = R.string.error_downloading;
        public static final int error_reopen_pgn = R.string.error_reopen_pgn;
        public static final int file_deleted = R.string.file_deleted;
        public static final int file_exists = R.string.file_exists;
        public static final int file_not_found = R.string.file_not_found;
        public static final int file_tip_more_options = R.string.file_tip_more_options;
        public static final int loading = R.string.loading;
        public static final int new_file_name = R.string.new_file_name;
        public static final int no_game_file_loaded = R.string.no_game_file_loaded;
        public static final int no_games_found = R.string.no_games_found;
        public static final int no_games_found_matching_filter = R.string.no_games_found_matching_filter;
        public static final int ok = R.string.ok;
        public static final int paid_app_only = R.string.paid_app_only;
        public static final int permission_err_read_write_storage = R.string.permission_err_read_write_storage;
        public static final int promote_to = R.string.promote_to;
        public static final int search_board_position = R.string.search_board_position;
        public static final int share = R.string.share;
        public static final int title_games = R.string.title_games;
        public static final int title_games_filtered = R.string.title_games_filtered;
    }

    public static final class StyleRes {
        public static final int Theme_MyTheme = R.style.Theme_MyTheme;
        public static final int Theme_MyThemeNoTool_Dark = R.style.Theme_MyThemeNoTool_Dark;
        public static final int Theme_MyTheme_Dark = R.style.Theme_MyTheme_Dark;
    }
}
