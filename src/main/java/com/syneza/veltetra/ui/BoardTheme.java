/*
 * Maps the current skin id to the drawables, colors, paints and disc bitmaps the game screens draw
 * with, and applies them to a board view, text labels, a layout background and the action and
 * status bars. The skin id and the last argument given to setSkinId are static, so every instance
 * reads and changes the same skin. Dark mode, player mirroring and the depth, bounce and maximize
 * options belong to each instance. Unknown ids are replaced by 60 when set, so once any instance
 * exists the per-skin branches see one of the seven listed values. Dark mode overrides text, icon
 * and background colors before any skin is consulted, and mirroring swaps the two players for both
 * colors and disc images.
 */
package com.syneza.veltetra.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.board.FourBoardView;

public class BoardTheme {

	/**
	 * When true, the TEXT and ICONS colors, the background color and the background drawable take
	 * fixed dark values whatever the skin, and isColorizable and hasSolidBackground return false.
	 */
	private boolean darkMode = false;

	public void setDarkMode(boolean darkMode) {
		this.darkMode = darkMode;
	}

	/**
	 * When true, player 1 and player 2 trade colors in getRoleColor and disc images in
	 * getDiscResource.
	 */
	private boolean mirrorPlayers = false;

	public void setMirrorPlayers(boolean mirrorPlayers) {
		this.mirrorPlayers = mirrorPlayers;
	}

	/**
	 * These three flags are only read through their getters and only replaced together by
	 * setOptions; no color or drawable in this class depends on them.
	 */
	private boolean depthEnabled = true;
	private boolean bounceEnabled = true;
	private boolean maximizeEnabled = true;

	public boolean isBounceEnabled() {
		return bounceEnabled;
	}

	public boolean isDepthEnabled() {
		return depthEnabled;
	}

	public boolean isMaximizeEnabled() {
		return maximizeEnabled;
	}

	/**
	 * Accepted skin ids: setSkinId falls back to 60 for anything else, and nextSkin steps through
	 * them in this order, wrapping from 100 back to 60.
	 */
	private static final int[] SKIN_VALUES = {60, 10, 20, 30, 40, 50, 100};
	/**
	 * Raw argument of the last setSkinId call. Once set, skinId holds the normalized result of that
	 * argument, which lets a repeated argument return early.
	 */
	private static int lastSkinArg = -1;
	/**
	 * Shared by all instances and read by every per-skin method; it stays -1 only until the first
	 * setSkinId call, which every constructor makes.
	 */
	private static int skinId = -1;
	private static int pendingSkin = -1;

	/**
	 * Because the skin is static, constructing a theme also changes the skin seen by every
	 * existing instance, unless the argument equals the previous setSkinId argument.
	 */
	public BoardTheme(int skinId) {
		setSkinId(skinId);
	}

	/**
	 * Decodes the disc image for the owner, after any mirroring in getDiscResource, and scales it
	 * with filtering to a size-by-size square.
	 */
	private Bitmap loadScaledDisc(Resources resources, DiscOwner disc, int size) {
		int discResource = getDiscResource(disc);
		// Sizes of zero or below are raised to 1 because createScaledBitmap rejects non-positive
		// dimensions; for example, size -5 yields a 1x1 bitmap.
		size = Math.max(1, size);
		Bitmap bitmap = BitmapFactory.decodeResource(resources, discResource);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
		// At the decoded size, createScaledBitmap returns the decoded bitmap itself.
		if (scaled != bitmap) {
			// Only the scaled copy is kept, so the full-size decode is released at once instead of
			// waiting for garbage collection.
			bitmap.recycle();
		}
		return scaled;
	}

	public static int getSkinId() {
		return skinId;
	}

	/**
	 * Resolves the name of the shared skin; nameResIdFor falls back to the metal name for any id
	 * outside the table, including -1 before any skin is set.
	 */
	public static int getSkinNameResId() {
		return nameResIdFor(skinId);
	}

	public static int nameResIdFor(int skinId) {
		switch (skinId) {
			case 60:
				return R.string.skin_plastic;
			case 10:
				return R.string.skin_metal;
			case 20:
				return R.string.skin_wood;
			case 30:
				return R.string.skin_glass;
			case 40:
				return R.string.skin_metal_colorblind;
			case 50:
				return R.string.skin_pencil;
			case 100:
				return R.string.skin_grayscale;
			default:
				return R.string.skin_metal;
		}
	}

	/**
	 * Picks the background in priority order: the dark resource, then a plain color for skins 60
	 * and 100, then the skin's image tiled in both directions.
	 */
	private void applyBackground(View layout) {
		if (darkMode) {
			layout.setBackgroundResource(R.drawable.black_background);
			return;
		}

		if (hasSolidBackground()) {
			layout.setBackgroundColor(getBackgroundColor());
			return;
		}

		try {
			Resources resources = layout.getResources();
			Bitmap background = BitmapFactory.decodeResource(resources, getBackgroundResource(skinId));
			BitmapDrawable backgroundDrawable = new BitmapDrawable(layout.getResources(), background);
			backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			layout.setBackgroundDrawable(backgroundDrawable);
		} catch (OutOfMemoryError e) {
			// If decoding the tile image runs out of memory, the skin's plain background color is
			// used so the layout still gets a background.
			layout.setBackgroundColor(getBackgroundColor());
		}
	}

	/**
	 * Board, layout and textLabels may each be null and are then skipped, as are null entries
	 * inside textLabels.
	 */
	public void applyTheme(Activity activity, final FourBoardView board, View layout, TextView[] textLabels, boolean solidBackground) {
		if (board != null) {
			// The board is handed the current shared skin id before any other view is restyled.
			board.onGameChanged(skinId);
		}

		if (textLabels != null) {
			for (TextView textLabel : textLabels) {
				if (textLabel != null) {
					textLabel.setTextColor(getRoleColor(ColorRole.TEXT));
					// postInvalidate only schedules a redraw, so it can be called from a thread
					// other than the UI thread.
					textLabel.postInvalidate();
				}
			}
		}

		if (layout != null) {
			// Update the background.
			if (solidBackground) {
				layout.setBackgroundColor(getBackgroundColor());
			} else {
				applyBackground(layout);
			}
			layout.postInvalidate();
		}

		// Only an AppCompat activity with a support action bar is recolored, and the status bar
		// color changes only in that same case.
		androidx.appcompat.app.ActionBar actionBar = null;
		if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
			actionBar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
		}
		if (actionBar != null) {
			ColorDrawable colorDrawable = new ColorDrawable(getRoleColor(ColorRole.PRIMARY_COLOR));
			actionBar.setBackgroundDrawable(colorDrawable);
			activity.getWindow().setStatusBarColor(getRoleColor(ColorRole.PRIMARY_DARKER_COLOR));
		}
	}

	/**
	 * Skins 10 and 40 share the metal image, and 60, 100 and any unlisted id share the striped
	 * tile.
	 */
	public int getBackgroundResource(int skinId) {
		switch (skinId) {
			case 60:
				return R.drawable.tile_black_stripes;
			case 10:
				return R.drawable.metal_background_black;
			case 20:
				return R.drawable.wood_background;
			case 30:
				return R.drawable.glass_background;
			case 40:
				return R.drawable.metal_background_black;
			case 50:
				return R.drawable.pen_background;
			case 100:
				return R.drawable.tile_black_stripes;
			default:
				return R.drawable.tile_black_stripes;
		}
	}

	/**
	 * Builds the board face for one depth layer; the image skins decode a fresh bitmap on every
	 * call, darken the back layer, lighten the middle layer slightly and leave the front layer
	 * untinted.
	 */
	public Drawable getBoardDrawable(Resources r, ShadeLevel cellsLevel) {
		if (skinId == 10) {
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.metal_board);
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			switch (cellsLevel) {
				case BACK_DARKER:
					// DARKEN with translucent black dims the back layer; skins 30, 50 and 60 use
					// the stronger alpha 0x77 instead of 0x44.
					backgroundDrawable.setColorFilter(Color.parseColor("#44000000"), PorterDuff.Mode.DARKEN);
					break;
				case MIDDLE_LIGHTER:
					backgroundDrawable.setColorFilter(Color.parseColor("#11FFFFFF"), PorterDuff.Mode.LIGHTEN);
					break;
				case FRONT_NORMAL:
					break;
				default:
					break;
			}
			return backgroundDrawable;
		} else if (skinId == 40) {
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.colored_metal_board);
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			switch (cellsLevel) {
				case BACK_DARKER:
					backgroundDrawable.setColorFilter(Color.parseColor("#44000000"), PorterDuff.Mode.DARKEN);
					break;
				case MIDDLE_LIGHTER:
					backgroundDrawable.setColorFilter(Color.parseColor("#11FFFFFF"), PorterDuff.Mode.LIGHTEN);
					break;
				case FRONT_NORMAL:
					break;
				default:
					break;
			}
			return backgroundDrawable;
		} else if (skinId == 20) {
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.wood_board);
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			switch (cellsLevel) {
				case BACK_DARKER:
					backgroundDrawable.setColorFilter(Color.parseColor("#44000000"), PorterDuff.Mode.DARKEN);
					break;
				case MIDDLE_LIGHTER:
					backgroundDrawable.setColorFilter(Color.parseColor("#11FFFFFF"), PorterDuff.Mode.LIGHTEN);
					break;
				case FRONT_NORMAL:
					break;
				default:
					break;
			}
			return backgroundDrawable;
		} else if (skinId == 30) {
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.glass_board);
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			// Skins 30, 50 and 60 mirror the image at each repeat instead of repeating it as is,
			// so each tile edge meets its own reflection.
			backgroundDrawable.setTileModeX(Shader.TileMode.MIRROR);
			backgroundDrawable.setTileModeY(Shader.TileMode.MIRROR);
			switch (cellsLevel) {
				case BACK_DARKER:
					backgroundDrawable.setColorFilter(Color.parseColor("#77000000"), PorterDuff.Mode.DARKEN);
					break;
				case MIDDLE_LIGHTER:
					backgroundDrawable.setColorFilter(Color.parseColor("#11FFFFFF"), PorterDuff.Mode.LIGHTEN);
					break;
				case FRONT_NORMAL:
					break;
				default:
					break;
			}
			return backgroundDrawable;
		} else if (skinId == 50) {
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.pen_board);
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			backgroundDrawable.setTileModeX(Shader.TileMode.MIRROR);
			backgroundDrawable.setTileModeY(Shader.TileMode.MIRROR);
			switch (cellsLevel) {
				case BACK_DARKER:
					backgroundDrawable.setColorFilter(Color.parseColor("#77000000"), PorterDuff.Mode.DARKEN);
					break;
				case MIDDLE_LIGHTER:
					backgroundDrawable.setColorFilter(Color.parseColor("#11FFFFFF"), PorterDuff.Mode.LIGHTEN);
					break;
				case FRONT_NORMAL:
					break;
				default:
					break;
			}
			return backgroundDrawable;
		} else if (skinId == 60) {
			Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.plastic_board);
			BitmapDrawable backgroundDrawable = new BitmapDrawable(bitmap);
			backgroundDrawable.setTileModeX(Shader.TileMode.MIRROR);
			backgroundDrawable.setTileModeY(Shader.TileMode.MIRROR);
			switch (cellsLevel) {
				case BACK_DARKER:
					backgroundDrawable.setColorFilter(Color.parseColor("#77000000"), PorterDuff.Mode.DARKEN);
					break;
				case MIDDLE_LIGHTER:
					backgroundDrawable.setColorFilter(Color.parseColor("#11FFFFFF"), PorterDuff.Mode.LIGHTEN);
					break;
				case FRONT_NORMAL:
					break;
				default:
					break;
			}
			return backgroundDrawable;
		} else if (skinId == 100) {
			// Skin 100 uses a separate prepared drawable per layer instead of a color filter.
			switch (cellsLevel) {
				case BACK_DARKER:
					return r.getDrawable(R.drawable.grayscale_board_darker);
				case MIDDLE_LIGHTER:
					return r.getDrawable(R.drawable.grayscale_board_middle);
				case FRONT_NORMAL:
					return r.getDrawable(R.drawable.grayscale_board);
			}
			// The switch statement over the enum is not treated as exhaustive by the compiler, so
			// this return is needed; it gives the front-layer drawable.
			return r.getDrawable(R.drawable.grayscale_board);
		} else {
			// Reached only when skinId matches none of the seven listed ids, which happens only
			// before any setSkinId call.
			switch (cellsLevel) {
				case BACK_DARKER:
					return r.getDrawable(R.drawable.board_darker);
				case MIDDLE_LIGHTER:
					return r.getDrawable(R.drawable.board_middle);
				case FRONT_NORMAL:
					return r.getDrawable(R.drawable.board);
			}
			return r.getDrawable(R.drawable.board);
		}
	}

	/**
	 * Skins 10 and 20 get the blue button and the other five listed skins the red one; the
	 * translucent black button is left for unlisted ids.
	 */
	public int getButtonResource() {
		if ((skinId == 10) || (skinId == 20)) {
			return R.drawable.front_flat_blue_button;
		} else if ((skinId == 30) || (skinId == 40) || (skinId == 50) || (skinId == 60) || (skinId == 100)) {
			return R.drawable.front_flat_red_button;
		}
		return R.drawable.translucent_black_button;
	}

	/**
	 * Resolves a role to an ARGB color in three steps: swap the players when mirrored, apply the
	 * dark-mode TEXT and ICONS colors, then look the role up in the skin's table.
	 */
	public int getRoleColor(ColorRole colorToGet) {
		ColorRole requested = colorToGet;

		// Both mirror checks test the original request, not colorToGet, so the swap made by the
		// first check cannot be undone by the second; PLAYER_1 becomes PLAYER_2 and stays there.
		if (mirrorPlayers) {
			// Return inverted color
			if (requested == ColorRole.PLAYER_1) {
				colorToGet = ColorRole.PLAYER_2;
			}
		}

		if (mirrorPlayers) {
			if (requested == ColorRole.PLAYER_2) {
				colorToGet = ColorRole.PLAYER_1;
			}
		}

		// Dark mode overrides only these two roles; player, board and bar colors still come from
		// the skin.
		if (darkMode) {
			if (colorToGet == ColorRole.TEXT) {
				return Color.parseColor("#FFFFFF");
			} else if (colorToGet == ColorRole.ICONS) {
				return Color.parseColor("#8f8f8f");
			}
		}

		// A role missing from a skin's switch falls through to the final return; for example, TEXT
		// has no case on skins 10, 40 and 100.
		if (skinId == 10) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#F2F2F2");
				case PLAYER_2:
					return Color.parseColor("#BD0408");
				case EMPTY:
					return Color.parseColor("#161616");
				case DECORATION:
					return Color.parseColor("#636563");
				case ICONS:
					return Color.parseColor("#afb1a2");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFF929292; // 146, 146, 146
				case PRIMARY_COLOR:
					return 0xFF323232; // 50, 50, 50
				case PRIMARY_DARKER_COLOR:
					return 0xFF252728; // 37, 39, 40
			}
		} else if (skinId == 20) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#9C9E35");
				case PLAYER_2:
					return Color.parseColor("#7296B5");
				case EMPTY:
					return Color.parseColor("#000000");
				case DECORATION:
					return 0xFF644133; // 100, 65, 51
				case TEXT:
					return Color.parseColor("#003C68");
				case ICONS:
					return Color.parseColor("#845730");
				case FLOOR_MULTIPLY_COLOR:
					return Color.parseColor("#f8a74c");
				case STAND_MULTIPLY_COLOR:
					return Color.parseColor("#cb0d0d");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFFF1A860; // 241, 168, 96
				case PRIMARY_COLOR:
					return 0xFF644133; // 100, 65, 51
				case PRIMARY_DARKER_COLOR:
					return 0xFF493027; // 73, 48, 39
			}
		} else if (skinId == 30) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#98A612");
				case PLAYER_2:
					return Color.parseColor("#9E0A15");
				case EMPTY:
					return Color.parseColor("#2B486B");
				case DECORATION:
					return 0xFFA5C1D8; // 165, 193, 216
				case TEXT:
					return Color.parseColor("#262626");
				case ICONS:
					return Color.parseColor("#374a58");
				case FLOOR_MULTIPLY_COLOR:
					return Color.parseColor("#b5f2ff");
				case STAND_MULTIPLY_COLOR:
					return Color.parseColor("#c0e5ff");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFF6CD2F3; // 108, 210, 243
				case PRIMARY_COLOR:
					return 0xFFA5C1D8; // 165, 193, 216
				case PRIMARY_DARKER_COLOR:
					return 0xFF8BA3B7; // 139, 163, 183
			}
		} else if (skinId == 40) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#0489C0");
				case PLAYER_2:
					return Color.parseColor("#E06605");
				case EMPTY:
					return Color.parseColor("#161616");
				case DECORATION:
					return Color.parseColor("#D5C729");
				case ICONS:
					return Color.parseColor("#afb1a2");
				case STAND_MULTIPLY_COLOR:
					return Color.parseColor("#87ff58");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFFFFF162; // 255, 241, 98
				case PRIMARY_COLOR:
					return 0xFF3B4954; // 59, 73, 84
				case PRIMARY_DARKER_COLOR:
					return 0xFF283139; // 40, 49, 57
			}
		} else if (skinId == 50) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#9CBA9E");
				case PLAYER_2:
					return Color.parseColor("#5E6AAF");
				case EMPTY:
					return Color.parseColor("#F1E0C9");
				case DECORATION:
					return Color.parseColor("#878787");
				case TEXT:
					return Color.parseColor("#AD0000");
				case ICONS:
					return Color.parseColor("#977d4f");
				case FLOOR_MULTIPLY_COLOR:
					return Color.parseColor("#ffd75e");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFFA6A6A5; // 166, 166, 165
				case PRIMARY_COLOR:
					return 0xFFD0C2AA; // 208, 194, 170
				case PRIMARY_DARKER_COLOR:
					return 0xFFA69B8A; // 166, 155, 138
			}
		} else if (skinId == 60) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#DBD300");
				case PLAYER_2:
					return Color.parseColor("#CB3C3F");
				case EMPTY:
					return Color.parseColor("#C1C9BB");
				case DECORATION:
					return Color.parseColor("#4B7EA3");
				case TEXT:
					return Color.parseColor("#004A7F");
				case ICONS:
					return Color.parseColor("#62745c");
				case FLOOR_MULTIPLY_COLOR:
					return Color.parseColor("#afc74f");
				case STAND_MULTIPLY_COLOR:
					return Color.parseColor("#6ba2c6");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFF2F7DAE; // 47, 125, 174
				case PRIMARY_COLOR:
					return 0xFF6185A1; // 97, 133, 161
				case PRIMARY_DARKER_COLOR:
					return 0xFF4A657A; // 74, 101, 122
			}
		} else if (skinId == 100) {
			switch (colorToGet) {
				case PLAYER_1:
					return Color.parseColor("#62a9fd");
				case PLAYER_2:
					return Color.parseColor("#f33f66");
				case EMPTY:
					return Color.parseColor("#181818");
				case DECORATION:
					return Color.parseColor("#323233");
				case ICONS:
					return Color.parseColor("#8e8e8e");
				case ACTION_BAR_MULTIPLY_COLOR:
					return 0xFFA6A6A5; // 166, 166, 165
				case PRIMARY_COLOR:
					return 0xFF323233; // 50, 50, 51
				case PRIMARY_DARKER_COLOR:
					return 0xFF000000; // 0, 0, 0
			}
		}
		// -1 is 0xFFFFFFFF, opaque white, so every unlisted role draws white; this includes the
		// two DISC multiply roles and BOARD_MULTIPLY_COLOR, which no skin lists.
		return -1;
	}

	/**
	 * Dark mode returns opaque black; otherwise the skin's color is used, whose fallback is also
	 * black.
	 */
	public int getBackgroundColor() {
		if (darkMode) {
			return Color.parseColor("#FF000000");
		}

		return getBackgroundColorDefault();
	}

	private int getBackgroundColorDefault() {
		if (skinId == 10) {
			return Color.parseColor("#FF212121");
		} else if (skinId == 20) {
			return Color.parseColor("#FFFFEDD8");
		} else if (skinId == 30) {
			return Color.parseColor("#FFd8d9dc");
		} else if (skinId == 40) {
			return Color.parseColor("#FF212121");
		} else if (skinId == 100) {
			return Color.parseColor("#FF000000");
		} else if (skinId == 50) {
			return Color.parseColor("#FFFFF3E0");
		} else if (skinId == 60) {
			return 0xFFFEF9E1; // 254, 249, 225
		}
		return Color.parseColor("#FF000000");
	}

	/**
	 * The first byte of each #AARRGGBB value is alpha, so shadows range from faint (0x44 on skin
	 * 10) to opaque (0xff on skin 100).
	 */
	public int getShadowColor() {
		if (skinId == 10) {
			return Color.parseColor("#44000000");
		} else if (skinId == 20) {
			return Color.parseColor("#aa7b0808");
		} else if (skinId == 30) {
			return Color.parseColor("#bb5f717e");
		} else if (skinId == 40) {
			return Color.parseColor("#7740792a");
		} else if (skinId == 100) {
			return Color.parseColor("#ffc1c1c1");
		} else if (skinId == 50) {
			return Color.parseColor("#666c1212");
		} else if (skinId == 60) {
			return Color.parseColor("#8897e3b6");
		}
		return Color.parseColor("#66b6d959");
	}

	/**
	 * On OutOfMemoryError this requests garbage collection, blocks the calling thread for one
	 * second and retries once; a second OutOfMemoryError propagates to the caller.
	 */
	public Bitmap loadDiscBitmap(Resources resources, DiscOwner disc, int size) {
		try {
			return loadScaledDisc(resources, disc, size);
		} catch (OutOfMemoryError oome) {
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interruption only prints a stack trace; the retry still runs, and the
				// thread's interrupt status stays cleared.
				e.printStackTrace();
			}
			return loadScaledDisc(resources, disc, size);
		}
	}

	public int getDiscResource(DiscOwner disc) {
		DiscOwner requested = disc;

		// As in getRoleColor, both checks test the original request so the swap is not reversed.
		if (mirrorPlayers) {
			if (requested == DiscOwner.DISC_PLAYER_1) {
				disc = DiscOwner.DISC_PLAYER_2;
			}
		}

		if (mirrorPlayers) {
			if (requested == DiscOwner.DISC_PLAYER_2) {
				disc = DiscOwner.DISC_PLAYER_1;
			}
		}

		if (skinId == 10) {
			if (disc == DiscOwner.DISC_PLAYER_1) {
				return R.drawable.metal_white_disc;
			} else {
				return R.drawable.metal_red_disc;
			}
		} else if (skinId == 20) {
			if (disc == DiscOwner.DISC_PLAYER_1) {
				return R.drawable.wood_white_disc;
			} else {
				return R.drawable.wood_red_disc;
			}
		} else if (skinId == 30) {
			if (disc == DiscOwner.DISC_PLAYER_1) {
				return R.drawable.glass_white_disc;
			} else {
				return R.drawable.glass_red_disc;
			}
		} else if (skinId == 40) {
			if (disc == DiscOwner.DISC_PLAYER_1) {
				return R.drawable.colored_metal_white_disc;
			} else {
				return R.drawable.colored_metal_red_disc;
			}
		} else if (skinId == 50) {
			if (disc == DiscOwner.DISC_PLAYER_1) {
				return R.drawable.pen_white;
			} else {
				return R.drawable.pen_red;
			}
		} else if (skinId == 100) {
			if (disc == DiscOwner.DISC_PLAYER_1) {
				return R.drawable.grayscale_white_disc;
			} else {
				return R.drawable.grayscale_red_disc;
			}
		}

		// Skin 60 and any unlisted id use the plastic disc images.
		if (disc == DiscOwner.DISC_PLAYER_1) {
			return R.drawable.plastic_white;
		} else {
			return R.drawable.plastic_red;
		}
	}

	public Paint createWinningMarkerPaint(Resources resources, float discWidth) {
		Paint winningMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		winningMarkerPaint.setStyle(Paint.Style.STROKE);
		// The ring is one pixel narrower than the disc, so discWidth 40 gives a 39-pixel stroke.
		winningMarkerPaint.setStrokeWidth(discWidth - 1);
		if (skinId == 10) {
			winningMarkerPaint.setColor(Color.parseColor("#bba1bb00"));
		} else if (skinId == 20) {
			winningMarkerPaint.setColor(Color.parseColor("#bbdddb4b"));
		} else if (skinId == 30) {
			winningMarkerPaint.setColor(Color.parseColor("#96ffff00"));
		} else if (skinId == 40) {
			winningMarkerPaint.setColor(Color.parseColor("#eeffffff"));
		} else if (skinId == 100) {
			winningMarkerPaint.setColor(Color.parseColor("#cca3fd13"));
		} else if (skinId == 50) {
			winningMarkerPaint.setColor(Color.parseColor("#eebc0f10"));
		} else if (skinId == 60) {
			winningMarkerPaint.setColor(Color.parseColor("#eeebf7d5"));
		} else {
			// Any unlisted skin takes the marker color from the winning_marker color resource.
			winningMarkerPaint.setColor(resources.getColor(R.color.winning_marker));
		}
		return winningMarkerPaint;
	}

	public boolean isColorizable() {
		if (darkMode) {
			return false;
		}
		// Skin 100 is never colorizable, and dark mode turns colorizing off for every skin.
		return skinId != 100;
	}

	public boolean isPlasticSkin() {
		return (skinId == 60);
	}

	/* This is for skins that have a solid color, so only use setBackgroundColor() instead
	 * manipulating the background */
	public boolean hasSolidBackground() {
		// applyBackground checks dark mode before calling this, so this early false only affects
		// other uses of the result.
		if (darkMode) {
			return false;
		}

		return ((skinId == 60) ||
				(skinId == 100));
	}

	/**
	 * Replaces all three flags at once; none of them changes the colors or drawables this class
	 * returns.
	 */
	public void setOptions(boolean depthEnabled, boolean bounceEnabled,
					boolean maximizeEnabled) {
		this.depthEnabled = depthEnabled;
		this.bounceEnabled = bounceEnabled;
		this.maximizeEnabled = maximizeEnabled;
	}

	/**
	 * Finds the current index and steps one ahead with wraparound: skin 50 at index 5 gives 100,
	 * and skin 100 at index 6 gives 7 % 7 = 0, skin 60. An id not in the list leaves index 0 and
	 * moves to skin 10.
	 */
	public void nextSkin() {
		int currentIndex = 0;
		for (int i = 0; i < SKIN_VALUES.length; i++) {
			if (skinId == SKIN_VALUES[i]) {
				currentIndex = i;
			}
		}
		currentIndex++;
		int nextSkinValue = SKIN_VALUES[currentIndex % SKIN_VALUES.length];
		setSkinId(nextSkinValue);
	}

	public void setSkinId(int skinIdArg) {
		// The skinId check makes the very first call always proceed, even when its argument is -1,
		// which then stores skin 60.
		if (lastSkinArg == skinIdArg && skinId != -1) {
			return;
		} else {
			lastSkinArg = skinIdArg;
		}
		boolean foundValue = false;
		for (int i = 0; i < SKIN_VALUES.length; i++) {
			if (skinIdArg == SKIN_VALUES[i]) {
				foundValue = true;
			}
		}
		if (!foundValue) {
			// Unknown ids fall back to 60; for example, setSkinId(15) sets skin 60 while
			// lastSkinArg keeps 15, so a repeated 15 returns early.
			skinId = 60;
		} else {
			skinId = skinIdArg;
		}
	}

	/**
	 * Roles accepted by getRoleColor; each skin answers only some of them, and the rest resolve to
	 * -1.
	 */
	public enum ColorRole {
		PLAYER_1,
		PLAYER_2,
		EMPTY,
		DECORATION,
		TEXT,
		ICONS,
		DISC_1_MULTIPLY_COLOR,
		DISC_2_MULTIPLY_COLOR,
		BOARD_MULTIPLY_COLOR,
		FLOOR_MULTIPLY_COLOR,
		STAND_MULTIPLY_COLOR,
		ACTION_BAR_MULTIPLY_COLOR,
		PRIMARY_COLOR,
		PRIMARY_DARKER_COLOR
	}

	public enum DiscOwner {
		DISC_PLAYER_1,
		DISC_PLAYER_2,
	}

	/**
	 * Depth layers for getBoardDrawable; the image skins darken BACK_DARKER, lighten
	 * MIDDLE_LIGHTER and leave FRONT_NORMAL untinted.
	 */
	public enum ShadeLevel {
		FRONT_NORMAL,
		MIDDLE_LIGHTER,
		BACK_DARKER,
	}
}
