/*
 * Runs a nine-by-nine color-lines game drawn with OpenGL ES. A tap selects a ball and moves it
 * along a path found over free cells; five or more of one color in a horizontal, vertical or
 * diagonal line are removed and scored, and if a move scores nothing the three previewed balls
 * land on the board. The GlClient callbacks drive it: a surface change builds textures and quads
 * from State, each frame advances the grow/shrink, move, blink and floating-score animations and
 * draws them, and touch, key and activity-result callbacks change State. State holds everything
 * that is saved and restored, and stateLock guards it together with the quads. The quad for board
 * cell iy*9+ix shares its index with Balls and ballAnimation; menus, high scores, options and game
 * over are separate activities started from here.
 */
package com.bravafen.lines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLES11;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.scoreloop.client.android.core.model.Client;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

public class Game implements GlClient
{
	private final String TAG = Game.class.getSimpleName();
	
	/**
	 * Difference between the display height and the GL surface height, set on each surface change;
	 * touch y is shifted by it so that it matches surface coordinates.
	 */
	private int deviceStatusbarHeight = 0;
	
	private State state = new State();
	/** Guards state; gameNew replaces state, so state itself can't be the lock. */
	private final Object stateLock = new Object();

	/**
	 * Board geometry in surface pixels, set in glClientOnSurfaceChanged: square cells of width/9,
	 * the board spanning the full width and starting a quarter of the width down; cell (ix,iy)
	 * starts at boardX1+ix*boardCellSize, boardY1+iy*boardCellSize.
	 */
	private float boardCellSize;
	private int boardX1;
	private int boardY1;
	private int boardX2;
	private int boardY2;

	/**
	 * One grow or shrink animation per board cell, indexed iy*9+ix like the qtBalls quads; the
	 * objects are created in glClientOnSurfaceChanged.
	 */
	private BallAnimation[] ballAnimation = new BallAnimation[9 * 9];
	/**
	 * The single move in flight; ballMove starts it and ballMoveAnimationFinalize ends it.
	 */
	private MoveAnimation moveAnimation = new MoveAnimation();
	/**
	 * Four label slots; when all are busy setupFloatingScoreAnimation reuses the oldest.
	 */
	private FloatingScoreAnimation[] floatingScoreAnimation = new FloatingScoreAnimation[4];

	private Activity activity = null;
	private GlRenderer renderer = null;

	/**
	 * -1 until the first surface change loads the textures.
	 */
	private int textureIdFont = -1;
	private int textureIdBoard = -1;
	private int textureIdBalls = -1;
	private int textureIdTextScore = -1;
	private int textureIdTextHighestScore = -1;

	/**
	 * Null until the first surface change; ballAdd, ballRemove, gameScore and ballSetNextQuads
	 * test for null, so they can change State before any quads exist.
	 */
	private QuadText6Digits qt6dScore = null;
	private QuadText6Digits qt6dHighestScore = null;
	private QuadTexture qtBalls = null;
	private QuadTexture qtBallNext = null;
	private QuadTexture qtTextScore = null;
	private QuadTexture qtTextHighestScore = null;
	private QuadTexture qtBoard = null;

	/**
	 * Best score for the current mode, read from GameStorage and raised whenever the current score
	 * passes it.
	 */
	private int highestScore = -1;

	private final Random random = new Random(SystemClock.uptimeMillis());
	/**
	 * Shared result buffer of getRandomNext; the next call overwrites it, so callers use or copy
	 * the values first.
	 */
	private int[] randomNext = new int[3];

	private Client scoreloopClient = null;

	/**
	 * Linear quad interpolation from Start to Finish over Duration ms. The Step fields are pixels
	 * per millisecond, so at t ms the corner is Start+Step*t; after Duration the draw loop snaps
	 * the quad to Finish and clears Active.
	 */
	private class BallAnimation
	{
		public boolean Active = false;
		public long StartTime = -1;
		public int Duration = -1;
		public int StartX1;
		public int StartX2;
		public int StartY1;
		public int StartY2;
		public int FinishX1;
		public int FinishX2;
		public int FinishY1;
		public int FinishY2;
		public float StepX1;
		public float StepX2;
		public float StepY1;
		public float StepY2;
	}

	/**
	 * Path holds one cell quad (x1,y1,x2,y2) per waypoint, beginning with the source cell, and
	 * Step holds per-millisecond deltas for each segment between consecutive waypoints. 404 ints
	 * fit 101 waypoints and 400 floats fit 100 segments, which ballMove asserts against.
	 * QuadCursor is the qtBalls index of the destination cell, whose quad is the one moved.
	 */
	private class MoveAnimation
	{
		public boolean Active = false;
		public long StartTime = -1;
		public int Duration = -1;
		public int DurationStep = -1;
		public int[] Path = new int[404];
		public int PathCount = -1;
		public float[] Step = new float[400];
		public int QuadCursor = -1;
	}

	/**
	 * A points label drawn from (StartX, StartY) that rises and fades over Duration ms; Score is
	 * its own digit quad set.
	 */
	private class FloatingScoreAnimation
	{
		public boolean Active = false;
		public long StartTime;
		public int Duration;
		public int StartX;
		public int StartY;
		public QuadText6Digits Score;
	}

	/**
	 * Balls is indexed iy*9+ix, with 0 for empty and 1..7 for a color; SelectedBallX -1 means no
	 * selection. Mode 0 uses six colors and a streak bonus, mode 1 uses seven colors and offers
	 * undo only after ten moves since the last one, and mode 2 uses seven colors, never offers
	 * undo and shows the previews above the board.
	 */
	private class State
	{
		public int Score = 0;
		public int[] Balls = new int[9 * 9];
		public int SelectedBallX = -1;
		public int SelectedBallY = -1;
		public int[] Next = new int[3 * 3]; // x,y,color for each of the 3 next balls
		public boolean IsGameOver = false;

		public boolean HasUndo = false;
		/**
		 * Set to 10 by an undo and lowered by one on each move; mode 1 offers undo only when it is
		 * 0.
		 */
		public int MovesNeededForNextUndo = 0;
		public int[] BallsUndo = new int[9 * 9];
		public int ScoreUndo = 0;

		/**
		 * Number of consecutive moves that each completed a row; a move that scores nothing resets
		 * it, and mode 0 adds 5 points per count.
		 */
		public int ScoreRow = 0;
		public int ScoreRowUndo = 0;

		public int GameMode = 0;

		public boolean AccelerateBallsAnimation = false;

		public boolean UseDarkBackground = false;
		
		/**
		 * Writes every field to the Bundle and also to GameStorage under "current_game_state" as
		 * key=value pairs joined by ';', so that a later Restore(null) can read them back.
		 */
		public void Save(Bundle b)
		{
			b.putInt("Score", Score);
			b.putIntArray("Balls", Balls);
			b.putInt("SelectedBallX", SelectedBallX);
			b.putInt("SelectedBallY", SelectedBallY);
			b.putIntArray("Next", Next);
			b.putBoolean("IsGameOver", IsGameOver);
			b.putBoolean("HasUndo", HasUndo);
			b.putInt("MovesNeededForNextUndo", MovesNeededForNextUndo);
			b.putIntArray("BallsUndo", BallsUndo);
			b.putInt("ScoreUndo", ScoreUndo);
			b.putInt("ScoreRow", ScoreRow);
			b.putInt("ScoreRowUndo", ScoreRowUndo);
			b.putInt("GameMode", GameMode);
			b.putBoolean("AccelerateBallsAnimation", AccelerateBallsAnimation);
			b.putBoolean("UseDarkBackground", UseDarkBackground);
			
			// The key names must match the parser in Restore; a key it does not know is logged and
			// skipped on reading.
			String str = "Score="+Score
					+";Balls="+singleDigitArrayToStr(Balls)
					+";SelectedBallX="+SelectedBallX
					+";SelectedBallY="+SelectedBallY
					+";Next="+singleDigitArrayToStr(Next)
					+";IsGameOver="+IsGameOver
					+";HasUndo="+HasUndo
					+";MovesNeededForNextUndo="+MovesNeededForNextUndo
					+";BallsUndo="+singleDigitArrayToStr(BallsUndo)
					+";ScoreUndo="+ScoreUndo
					+";ScoreRow="+ScoreRow
					+";ScoreRowUndo="+ScoreRowUndo
					+";GameMode="+GameMode
					+";AccelerateBallsAnimation="+AccelerateBallsAnimation
					+";UseDarkBackground="+UseDarkBackground;

			GameStorage gs = new GameStorage(activity, state.GameMode);
			gs.appdataSetValue("current_game_state", str);
			gs.close();
			Log.v(TAG, "State.Save(): "+str);
		}
		
		// Restore game state from saved bundle.
		// If bundle is null, then the saved state is read from
		// the database.
		public Boolean Restore(Bundle b)
		{
			// Keys are read directly; a missing key yields the Bundle default of 0, false or a
			// null array.
			if(b!=null) { // restore state from activity-state
				Score = b.getInt("Score");
				Balls = b.getIntArray("Balls");
				SelectedBallX = b.getInt("SelectedBallX");
				SelectedBallY = b.getInt("SelectedBallY");
				Next = b.getIntArray("Next");
				IsGameOver = b.getBoolean("IsGameOver");
				HasUndo = b.getBoolean("HasUndo");
				MovesNeededForNextUndo = b.getInt("MovesNeededForNextUndo");
				BallsUndo = b.getIntArray("BallsUndo");
				ScoreUndo = b.getInt("ScoreUndo");
				ScoreRow = b.getInt("ScoreRow");
				ScoreRowUndo = b.getInt("ScoreRowUndo");
				GameMode = b.getInt("GameMode");
				AccelerateBallsAnimation = b.getBoolean("AccelerateBallsAnimation");
				UseDarkBackground = b.getBoolean("UseDarkBackground");
			}
			else { // restore state from database
				GameStorage gs = new GameStorage(activity, state.GameMode);
				String str = gs.appdataGetValue("current_game_state", null);
				gs.close();
				
				if(str==null) { // no state saved
					return false;
				}
				
				try {
					// Each piece is key=value; a piece without '=' makes indexOf return -1 and
					// substring throw, which ends in the catch below.
					String[] pairs = str.split(";",-1);
					for(String pair : pairs) {
						int i = pair.indexOf('=');
						String key = pair.substring(0,i);
						String value = pair.substring(i+1);
						
						// Keys may come in any order; a key that is absent leaves its field at the
						// State default.
						if(key.equals("Score"))                        Score                     = Integer.parseInt(value);
						else if(key.equals("Balls"))                   Balls                     = strToSingleDigitArray(value);
						else if(key.equals("SelectedBallX"))           SelectedBallX             = Integer.parseInt(value);
						else if(key.equals("SelectedBallY"))           SelectedBallY             = Integer.parseInt(value);
						else if(key.equals("Next"))                    Next                      = strToSingleDigitArray(value);
						else if(key.equals("IsGameOver"))              IsGameOver                = Boolean.parseBoolean(value);
						else if(key.equals("HasUndo"))                 HasUndo                   = Boolean.parseBoolean(value);
						else if(key.equals("MovesNeededForNextUndo"))  MovesNeededForNextUndo    = Integer.parseInt(value);
						else if(key.equals("BallsUndo"))               BallsUndo                 = strToSingleDigitArray(value);
						else if(key.equals("ScoreUndo"))               ScoreUndo                 = Integer.parseInt(value);
						else if(key.equals("ScoreRow"))                ScoreRow                  = Integer.parseInt(value);
						else if(key.equals("ScoreRowUndo"))            ScoreRowUndo              = Integer.parseInt(value);
						else if(key.equals("GameMode"))                GameMode                  = Integer.parseInt(value);
						else if(key.equals("AccelerateBallsAnimation"))AccelerateBallsAnimation  = Boolean.parseBoolean(value);
						else if(key.equals("UseDarkBackground"))       UseDarkBackground         = Boolean.parseBoolean(value);
						else {
							Log.w(TAG, "State.Restore(): "
									+"key \""+key+"\" is not supported"
									+", its value \""+value+"\" has been skipped");
						}
					}
				}
				catch (Throwable tr) {
					// A failed parse reports false, so the caller starts a new game with gameNew,
					// which replaces this State along with any fields already assigned.
					Log.e(TAG, "State.Restore(): \"current_game_state\" parsing failed", tr);
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Writes the length, ':' and then each element's decimal text with no separator, e.g.
		 * {0,3,-1} becomes "3:03-1". This reads back correctly only for values -9..9, which covers
		 * the colors, cell coordinates and -1 markers stored here.
		 */
		private String singleDigitArrayToStr(int[] arr) {
			String str = arr.length+":";
			for(int i=0; i<arr.length; i++) {
				str+=arr[i];
			}
			return str;
		}
		
		/**
		 * Reads the count before ':' and then one character per element, where '-' means the next
		 * digit is negated. For "3:03-1" it yields 0, 3 and '0'-'1' = -1.
		 */
		private int[] strToSingleDigitArray(String str) {
			int j = str.indexOf(':');
			String l = str.substring(0,j);
			int[] arr = new int[Integer.parseInt(l)];
			j++;
			
			for(int i=0; i<arr.length; i++) {
				char c = str.charAt(j);
				if(c=='-') { // negative value
					j++;
					arr[i] = '0' - str.charAt(j);
				}
				else { // positive value
					arr[i] = c - '0';
				}
				j++;
			}
			
			return arr;
		}
	}

	/**
	 * Only stores the activity; state stays a blank State until a restore or gameNew fills it, and
	 * the quads wait for glClientOnSurfaceChanged.
	 */
	public Game(Activity activity)
	{
		this.activity = activity;
	}

	//****************************************************************
	// Interface functions
	//****************************************************************

	@Override
	public void glClientSetGLRenderer(GlRenderer renderer)
	{
		// glClientOnSurfaceChanged and setupFloatingScoreAnimation read the screen size from this
		// renderer, so it must be set before they run.
		this.renderer = renderer;
	}

	@Override
	public void glClientOnSaveInstanceState(Bundle outState)
	{
		synchronized(stateLock)
		{
			state.Save(outState);
		}
	}

	@Override
	public void glClientOnRestoreInstanceState(Bundle savedInstanceState)
	{
		synchronized(stateLock)
		{
			// False means a null bundle found nothing in storage or the stored string failed to
			// parse; a fresh game is then started in its place.
			Boolean actuallyRestored = state.Restore(savedInstanceState);
			if(!actuallyRestored) {
				gameNew();
			}
		}
	}

	@Override
	public void glClientOnPostCreate(Bundle savedInstanceState)
	{
		GameStorage gs = new GameStorage(activity, 0);
		// "first_run" holds the version code that last showed the recent-changes dialog and reads
		// as "0" on a fresh install, so the dialog appears once per new version code.
		int dbVer = Integer.parseInt(gs.appdataGetValue("first_run", "0"));
		int appVer = Utils.getVersionCode(activity);
		if(dbVer!=appVer) {
			showRecentChangesDialog();
			gs.appdataSetValue("first_run", String.valueOf(appVer));
		}
		gs.close();

		// The Scoreloop client created here is released in glClientOnDestroy.
		scoreloopClient = new Client(activity, null, null, null);
	}
	
	@Override
	public void glClientOnDestroy() {
		if(scoreloopClient!=null) {
			scoreloopClient.destroy();
		}
	}
	
	@Override
	public int[] glClientGetScreenSize(int defaultWidth, int defaultHeight) {
		// Keeps the renderer's proposed size unchanged.
		return new int[] {defaultWidth, defaultHeight};
	}
	
	@Override
	public void glClientOnSurfaceChanged()
	{
		synchronized(stateLock)
		{
			// Every texture and quad is rebuilt here from State. The board texture follows
			// UseDarkBackground only here, so a change to that option shows at the next surface
			// change.
			textureIdFont = QuadTexture.loadTexture(activity, R.drawable.scorefont, GL10.GL_LINEAR, GL10.GL_LINEAR);
			textureIdBoard = QuadTexture.loadTexture(activity, state.UseDarkBackground ? R.drawable.board5_dark : R.drawable.board5, GL10.GL_LINEAR, GL10.GL_LINEAR);
			textureIdBalls = QuadTexture.loadTexture(activity, R.drawable.balls5, GL10.GL_LINEAR, GL10.GL_LINEAR);
			textureIdTextScore = QuadTexture.loadTexture(activity, R.drawable.score, GL10.GL_LINEAR, GL10.GL_LINEAR);
			textureIdTextHighestScore = QuadTexture.loadTexture(activity, R.drawable.highest_score, GL10.GL_LINEAR, GL10.GL_LINEAR);

			int w = renderer.getScreenWidth();
			int h = renderer.getScreenHeight();
			
			Display display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
			// Example: a display height of 800 and a surface height of 762 give 38.
			deviceStatusbarHeight = display.getHeight() - h;
			Log.v(TAG, "deviceStatusbarHeight = "+deviceStatusbarHeight);
			
			GameStorage gs = new GameStorage(activity, state.GameMode);

			// The animation objects are recreated, so any grow, shrink or floating score in
			// progress is dropped.
			for(int i=0; i<floatingScoreAnimation.length; i++)
			{
				floatingScoreAnimation[i] = new FloatingScoreAnimation();
				floatingScoreAnimation[i].Score = new QuadText6Digits(true);
				floatingScoreAnimation[i].Score.setTexture(textureIdFont);
			}

			for(int i=0; i<9*9; i++)
				ballAnimation[i] = new BallAnimation();

			// For w = 720 the cell is 80 and the board runs from y=180 to y=900.
			boardCellSize = ((float)w)/9f;
			boardX1 = 0;
			boardY1 = (int)(((float)w)*0.25f);
			boardX2 = w;
			boardY2 = (int)(boardY1+boardCellSize*9f);

			qtBoard = new QuadTexture(1);
			qtBoard.setTexture(textureIdBoard);
			qtBoard.setQuad(0, 0, w, (int)(1.6f*((float)w)), 0f, 0f, 0.62426615f, 1f);

			qtBalls = new QuadTexture(9*9);
			qtBalls.setTexture(textureIdBalls);
			for(int iy=0; iy<9; iy++) {
				for(int ix=0; ix<9; ix++) {
					// ballAdd rebuilds each ball's quad, so every ball on the board plays the grow
					// animation again after a surface change.
					int b = state.Balls[iy*9+ix];
					if(b>0) {
						ballAdd(ix,iy,b);
					}
				}
			}

			qtBallNext = new QuadTexture(3);
			qtBallNext.setTexture(textureIdBalls);
			ballSetNextQuads();

			qt6dScore = new QuadText6Digits();
			qt6dScore.setTexture(textureIdFont);
			qt6dScore.setDigits(state.Score);
			// The digits are centered on x = two cells and sit 1.4 cells above the board top; the
			// 128 px "score" label above them shares that center, shifted 4 px left.
			qt6dScore.setPosition((int)(boardCellSize*2f-qt6dScore.getWidth()/2), (int)(boardY1-boardCellSize*1.4f), true);

			qtTextScore = new QuadTexture(1);
			qtTextScore.setTexture(textureIdTextScore);
			qtTextScore.setQuad(
				(int)(boardCellSize*2f-64f)-4, (int)(boardY1-boardCellSize*1.4f-32f),
				(int)(boardCellSize*2f+64f)-4, (int)(boardY1-boardCellSize*1.4f),
				0f, 0f, 1f, 1f);
			
			// Stored best for this mode, raised to the current score if that is higher.
			highestScore = gs.scoresGetMaximumScore();
			if(state.Score>highestScore) highestScore = state.Score;
			qt6dHighestScore = new QuadText6Digits();
			qt6dHighestScore.setTexture(textureIdFont);
			qt6dHighestScore.setDigits(highestScore);
			qt6dHighestScore.setPosition((int)(boardCellSize*7f-qt6dHighestScore.getWidth()/2), (int)(boardY1-boardCellSize*1.4f), true);

			qtTextHighestScore = new QuadTexture(1);
			qtTextHighestScore.setTexture(textureIdTextHighestScore);
			qtTextHighestScore.setQuad(
				(int)(boardCellSize*7f-64f)-4, (int)(boardY1-boardCellSize*1.4f-32f),
				(int)(boardCellSize*7f+64f)-4, (int)(boardY1-boardCellSize*1.4f),
				0f, 0f, 1f, 1f);

			gs.close();
		}
	}

	@Override
	public void glClientOnDrawFrame(long time, long deltaTime)
	{
		// Grow/shrink, move and blink each write into qtBalls in that order, so a later write to
		// the same quad index wins for this frame.
		synchronized(stateLock)
		{
			// process ballAnimation
			for(int i=0; i<9*9; i++)
			{
				BallAnimation a = ballAnimation[i];
				if(a.Active)
				{
					// Past Duration the quad is set exactly to Finish, so rounding in the per-ms
					// steps never leaves the ball off by a pixel.
					if(a.StartTime+a.Duration<time)
					{
						qtBalls.setCursor(i);
						qtBalls.setQuad(a.FinishX1, a.FinishY1, a.FinishX2, a.FinishY2);
						a.Active = false;
					}
					else
					{
						long t = time-a.StartTime;
						int x1 = (int)(a.StartX1+a.StepX1*t);
						int y1 = (int)(a.StartY1+a.StepY1*t);
						int x2 = (int)(a.StartX2+a.StepX2*t);
						int y2 = (int)(a.StartY2+a.StepY2*t);
						qtBalls.setCursor(i);
						qtBalls.setQuad(x1,y1,x2,y2);
					}
				}
			}

			// process moveAnimation
			if(moveAnimation.Active)
			{
				MoveAnimation a = moveAnimation;
				// Past the full duration the move ends through ballMoveAnimationFinalize, which
				// also scores and places the next balls.
				if(a.StartTime+a.Duration<time)
				{
					ballMoveAnimationFinalize();
				}
				else
				{
					// Segment s is elapsed ms divided by DurationStep, clamped to the last
					// segment. Example: DurationStep 100 and a three-cell path (PathCount 4) at
					// t=150 give s=1 and st=50, so the quad is halfway between waypoints 1 and 2.
					int t = (int)(time-a.StartTime);
					int s = t/a.DurationStep;
					if(s>=a.PathCount-1) s = a.PathCount-1-1;
					if(s>=0)
					{
						float st = t-a.DurationStep*s;
						int x1 = (int)(a.Path[s*4+0]+a.Step[s*4+0]*st);
						int y1 = (int)(a.Path[s*4+1]+a.Step[s*4+1]*st);
						int x2 = (int)(a.Path[s*4+2]+a.Step[s*4+2]*st);
						int y2 = (int)(a.Path[s*4+3]+a.Step[s*4+3]*st);
						qtBalls.setCursor(a.QuadCursor);
						qtBalls.setQuad(x1,y1,x2,y2);
					}
				}
			}

			// process balls blinking animation
			if(state.SelectedBallX>=0)
			{
				// A selection whose cell has become empty, e.g. after a scoring removal, is
				// dropped here instead of blinking.
				int c = state.Balls[state.SelectedBallY*9+state.SelectedBallX];
			
				if(c>0)
				{
					int x1 = (int)(boardX1+state.SelectedBallX*boardCellSize);
					int y1 = (int)(boardY1+state.SelectedBallY*boardCellSize);
					int x2 = (int)(x1+boardCellSize);
					int y2 = (int)(y1+boardCellSize);
	
					// d cycles over 0..999 (1.5 times faster when accelerated). Below 800 the ball
					// hops up to a third of a cell on a sine arc, from 800 to 900 its top edge
					// drops by up to a third of a cell, and from 900 to 1000 it recovers. Example:
					// d=400 lifts it by cell/3.
					int d = (int)((state.AccelerateBallsAnimation?1.5f:1f)*((float)time))%1000;
					if(d<800)
					{
						int h = (int)(boardCellSize/3f*Math.sin(((double)d)*Math.PI/800.0));
						y1-=h; y2-=h;
					}
					else if(d<900)
					{
						int h = (int)(boardCellSize/3*(((float)(d-800))/100f));
						y1+=h;
					}
					else
					{
						int h = (int)(boardCellSize/3*(((float)(1000-d))/100f));
						y1+=h;
					}
	
					qtBalls.setCursor(state.SelectedBallY*9+state.SelectedBallX);
					qtBalls.setQuad(x1,y1,x2,y2);
				}
				else
					state.SelectedBallX = -1;
			}

			// The draw order sets the layering: board, labels, preview balls, board balls and
			// digits, with the floating scores drawn last on top.
			qtBoard.draw();
			qtTextScore.draw();
			qtTextHighestScore.draw();
			qtBallNext.draw();
			qtBalls.draw();
			qt6dScore.draw();
			qt6dHighestScore.draw();

			// process floatingScoreAnimation
			for(int i=0; i<floatingScoreAnimation.length; i++)
			{
				FloatingScoreAnimation a = floatingScoreAnimation[i];
				if(a.Active)
				{
					if(a.StartTime+a.Duration<time)
					{
						a.Active = false;
					}
					else
					{
						// f runs from 0 to 1 over Duration; the label rises 40 px while the color
						// alpha 1-f, modulated with the texture, fades it out.
						float f = ((float)(time-a.StartTime))/(float)a.Duration;
						a.Score.setPosition(a.StartX, a.StartY-(int)(40f*f), true);
						GLES11.glColor4f(1f,1f,1f,1f-f);
						a.Score.drawEx(GL10.GL_MODULATE);
					}
				}
			}
		}
	}

	@Override
	public boolean glClientOnTouchEvent(MotionEvent evt)
	{
		// Only the initial press is handled; moves and releases return false.
		if(evt.getAction()==MotionEvent.ACTION_DOWN)
		{
			int x = (int)evt.getX();
			int y = (int)evt.getY()-deviceStatusbarHeight;

			// The strict bounds keep ix and iy in 0..8, so a tap exactly on the board edge is
			// ignored.
			if(x>boardX1 && x<boardX2 && y>boardY1 && y<boardY2)
			{
				synchronized(stateLock)
				{
					if(state.IsGameOver)
					{
						Toast t = Toast.makeText(activity, R.string.game_this_game_is_over, Toast.LENGTH_SHORT);
						t.show();
					}
					else
					{
						int ix = (int)((x-boardX1)/boardCellSize);
						int iy = (int)((y-boardY1)/boardCellSize);
		
						// Tapping any ball selects it and replaces a previous selection; tapping
						// an empty cell tries to move the selected ball there.
						if(state.Balls[iy*9+ix]==0)
						{
							// empty cell
							if(state.SelectedBallX>=0) // we have ball selection
							{
								// check if we move ball right now
								if(moveAnimation.Active)
								{
									// finish the running move animation first
									ballMoveAnimationFinalize();
									
									// the selected ball is gone from its cell, drop the selection
									if(state.Balls[state.SelectedBallY*9+state.SelectedBallX]==0)
									{
										state.SelectedBallX = -1;
									}
								}
								
								// check again if we still have ball selection
								if(state.SelectedBallX>=0)
								{
									// findPath sees the board after the finalize above, including
									// any balls just placed or removed.
									int[] path = findPath(state.SelectedBallX,state.SelectedBallY,ix,iy);
									
									if(path!=null)
									{
										// ABLE to move to specified location
										boolean m = ballMove(state.SelectedBallX,state.SelectedBallY,ix,iy,path);
										// ballMove returns false when the source is empty or the
										// target is taken, and the selection is then kept.
										if(m)
										{
											ballSetSelection(-1,-1);
										}
									}
									else
									{
										// NOT ABLE to move to specified location
										Toast t = Toast.makeText(activity, R.string.game_path_not_found, Toast.LENGTH_SHORT);
										t.show();
									}
								}
							}
						}
						else
						{
							ballSetSelection(ix,iy);
						}
					}
				}
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean glClientOnKeyDown(int keyCode, KeyEvent evt)
	{
		// Back and Menu both open MenuActivity. canUndo needs a saved undo and a running game,
		// plus a zero move counter in mode 1, and it is never set in mode 2 or an unknown mode.
		if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_MENU)
		{
			Intent i = new Intent(activity, MenuActivity.class);

			synchronized(stateLock)
			{
				boolean b;
				switch(state.GameMode)
				{
				case 0:
					b = state.HasUndo && !state.IsGameOver;
					break;
				case 1:
					b = state.HasUndo && !state.IsGameOver && state.MovesNeededForNextUndo==0;
					break;
				case 2:
				default:
					b = false;
					break;
				}
				i.putExtra("canUndo", b);
				if(state.GameMode==1) {
					i.putExtra("movesUndo", state.MovesNeededForNextUndo);
				}
			}

			activity.startActivityForResult(i, MenuActivity.REQUEST_CODE);
			return true;
		}

		return false;
	}

	@Override
	public void glClientOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code picks the menu action; unknown codes do nothing.
		if(requestCode==MenuActivity.REQUEST_CODE && resultCode==Activity.RESULT_OK && data!=null && data.getExtras()!=null)
		{
			int r = data.getExtras().getInt("result");
			switch(r)
			{
			case 222: // new game
				newGameAction();
				break;
			case 444: // undo
				undoAction();
				break;
			case 333: // high scores
				{
					Intent i = new Intent(activity, HighScoresActivity.class);
					synchronized(stateLock)
					{
						i.putExtra("game_mode", state.GameMode);
					}
					activity.startActivityForResult(i, HighScoresActivity.REQUEST_CODE);
					break;
				}
			case 777: // options
				{
					Intent i = new Intent(activity, OptionsActivity.class);
					activity.startActivityForResult(i, OptionsActivity.REQUEST_CODE);
					break;
				}
			case 555: // exit
				exitAction();
				break;
			}
		}

		if(requestCode==OptionsActivity.REQUEST_CODE && resultCode==Activity.RESULT_OK && data!=null && data.getExtras()!=null)
		{
			int r = data.getExtras().getInt("result");
			switch(r)
			{
			case 4010: // rate the app
				try {
					// Tries the store app's market: URI first and falls back to the web page when
					// no activity can handle it.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bravafen.lines"));
					activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "Google Play not installed. "+e.getMessage());
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bravafen.lines"));
					activity.startActivity(i);
				}
				break;
			case 4020: // recent changes
				showRecentChangesDialog();
				break;
			case 4030: // global profile
				Intent i = new Intent(activity, GlobalProfileActivity.class);
				activity.startActivity(i);
				break;
			}

			// The settings are reread from mode-0 storage after every OK return from options,
			// whatever the result code. Animation speed applies to the next animations; the
			// background waits for the next surface change.
			synchronized(stateLock)
			{
				GameStorage gs = new GameStorage(activity, 0);
				state.AccelerateBallsAnimation = Boolean.parseBoolean(gs.appdataGetValue("accelerate_balls_animation", "false"));
				state.UseDarkBackground = Boolean.parseBoolean(gs.appdataGetValue("use_dark_background", "false"));
				gs.close();
			}
		}

		if(requestCode==HighScoresActivity.REQUEST_CODE && resultCode==Activity.RESULT_OK && data!=null && data.getExtras()!=null)
		{
			int r = data.getExtras().getInt("result");
			switch(r)
			{
			case 777: // global high scores
				{
					Intent i = new Intent(activity, GlobalHighScoresActivity.class);
					synchronized(stateLock)
					{
						i.putExtra("game_mode", state.GameMode);
					}
					activity.startActivity(i);
					break;
				}
			}
		}
	}

	//****************************************************************
	// Game POST-CREATE functions
	//****************************************************************

	private void showRecentChangesDialog()
	{
		// The dialog cannot be cancelled and has one OK button that only closes it.
		new AlertDialog.Builder(activity)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_name)
				.setMessage(R.string.firstrun_message)
				.setNeutralButton(R.string.firstrun_button_ok, null)
				.setCancelable(false)
				.show();
	}

	//****************************************************************
	// Game MENU ACTION functions
	//****************************************************************

	private void exitAction()
	{
		// The activity finishes only after confirmation; the negative button just closes the
		// dialog.
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					activity.finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		new AlertDialog.Builder(activity)
				.setMessage(R.string.game_exitdialog_message)
				.setPositiveButton(R.string.game_exitdialog_yes, l)
				.setNegativeButton(R.string.game_exitdialog_no, l)
				.show();
	}

	/**
	 * Does nothing once the game is over. Otherwise the undo runs only on confirmation, and it
	 * takes stateLock inside the click handler because the dialog answers later.
	 */
	private void undoAction()
	{
		synchronized(stateLock) {
			if(state.IsGameOver) return;
		}

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					synchronized(stateLock) { undoRestore(); }
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		new AlertDialog.Builder(activity)
				.setMessage(R.string.game_undodialog_message)
				.setPositiveButton(R.string.game_undodialog_yes, l)
				.setNegativeButton(R.string.game_undodialog_no, l)
				.show();
	}

	/**
	 * A finished game restarts at once; a running one needs confirmation first.
	 */
	private void newGameAction()
	{
		synchronized(stateLock)
		{
			if(state.IsGameOver)
			{
				gameNew();
				return;
			}
		}

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					synchronized(stateLock) { gameNew(); }
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		new AlertDialog.Builder(activity)
				.setMessage(R.string.game_newgamedialog_message)
				.setPositiveButton(R.string.game_newgamedialog_yes, l)
				.setNegativeButton(R.string.game_newgamedialog_no, l)
				.show();
	}

	//****************************************************************
	// Game logic functions
	//****************************************************************

	private void undoSave()
	{
		// Called from ballMove before the board changes, so the snapshot is the board as it was
		// before the move. Each call also counts one move toward the next mode-1 undo.
		for(int i=0; i<9*9; i++) {
			state.BallsUndo[i] = state.Balls[i];
		}
		state.ScoreUndo = state.Score;
		state.ScoreRowUndo = state.ScoreRow;
		
		state.HasUndo = true;
		if(state.MovesNeededForNextUndo>0) {
			state.MovesNeededForNextUndo--;
		}
		
		Log.v(TAG, "Undo: state saved");
	}

	/**
	 * Only cells that differ are touched: an empty cell that held a ball gets a grow animation, a
	 * filled cell that was empty slides off the board, and a color change is written without
	 * animation.
	 */
	private void undoRestore()
	{
		Assert.assertTrue(state.HasUndo);
		
		for(int i=0; i<9*9; i++)
		{
			int bu = state.BallsUndo[i];
			int b = state.Balls[i];
			
			if(b!=bu)
			{
				int ix = i%9;
				int iy = i/9;
				
						 if(b==0 && bu>0) ballAdd(ix,iy,bu);
				else if(b>0 && bu==0) ballRemove(ix,iy,false);
				else state.Balls[i] = state.BallsUndo[i];
			}
		}
		
		// The previews are drawn afresh rather than restored. The score changes by a delta through
		// gameScore so the digits update, while highestScore stays because gameScore only raises
		// it.
		ballSetNext();
		if(state.Score!=state.ScoreUndo) gameScore(state.ScoreUndo-state.Score);
		state.ScoreRow = state.ScoreRowUndo;
		ballSetSelection(-1,-1);
		state.HasUndo = false;
		// Mode 1 offers undo again only after 10 more moves.
		state.MovesNeededForNextUndo = 10;
		
		Log.v(TAG, "Undo: state restored");
	}

	/**
	 * Does nothing if no move is running. Otherwise the moved quad snaps to the last waypoint and
	 * the move's rows are scored; if there are none, ScoreRow resets, the previews land and the
	 * rows they complete are removed. The last checkScore call finds nothing and so runs
	 * checkGameOver on the new board.
	 */
	private void ballMoveAnimationFinalize()
	{
		MoveAnimation a = moveAnimation;
		if(a.Active)
		{
			int l = a.PathCount-1;
			qtBalls.setCursor(a.QuadCursor);
			qtBalls.setQuad(
				a.Path[l*4+0],
				a.Path[l*4+1],
				a.Path[l*4+2],
				a.Path[l*4+3]);

			a.Active = false;

			if(checkScore())
				state.ScoreRow++;
			else
			{
				state.ScoreRow = 0;

				// if there is no scores, we add next balls
				ballAddNext();
				ballSetNext();

				// ...and check if we got some scores from newly placed balls :)
				while(checkScore())
					state.ScoreRow++;
			}
		}
	}

	/**
	 * The old selection's quad is reset to its cell square before the selection changes, which
	 * cancels any blink offset.
	 */
	private void ballSetSelection(int ix, int iy)
	{
		Assert.assertTrue(ix==-1 || (ix>=0 && ix<9 && iy>=0 && iy<9));
		Assert.assertTrue(ix==-1 || state.Balls[iy*9+ix]>0);

		if(state.SelectedBallX>=0)
		{
			int x1 = (int)(boardX1+state.SelectedBallX*boardCellSize);
			int y1 = (int)(boardY1+state.SelectedBallY*boardCellSize);
			int x2 = (int)(x1+boardCellSize);
			int y2 = (int)(y1+boardCellSize);

			qtBalls.setCursor(state.SelectedBallY*9+state.SelectedBallX);
			qtBalls.setQuad(x1,y1,x2,y2);
		}

		state.SelectedBallX = ix;
		state.SelectedBallY = iy;
	}

	private boolean ballMove(int ix, int iy, int newIx, int newIy, int[] path)
	{
		Assert.assertTrue(ix>=0 && ix<9 && iy>=0 && iy<9);
		Assert.assertTrue(newIx>=0 && newIx<9 && newIy>=0 && newIy<9);
		Assert.assertTrue(ix!=newIx || iy!=newIy);
		Assert.assertTrue(path != null && path.length>0 && (path.length%2)==0);

		// Finishes any running move first, so its scoring and next-ball placement happen before
		// moveAnimation is reused.
		if(state.Balls[iy*9+ix]!=0 && state.Balls[newIy*9+newIx]==0)
		{
			ballMoveAnimationFinalize(); // to avoid animation conflicts

			// Stops any leftover grow or shrink on the target cell, which could otherwise keep
			// writing to the moving ball's quad.
			ballAnimation[newIy*9+newIx].Active = false;

			undoSave();

			MoveAnimation a = moveAnimation;
			a.Active = true;
			a.StartTime = SystemClock.uptimeMillis();
			a.DurationStep = state.AccelerateBallsAnimation?70:100;
			// Example: a three-step path (6 ints) at 100 ms per step lasts 300 ms and has
			// PathCount 4, counting the source.
			a.Duration = (path.length/2)*a.DurationStep;
			a.QuadCursor = (newIy*9+newIx);
			a.PathCount = path.length/2+1;

			Assert.assertTrue(a.PathCount<=a.Path.length/4);
			Assert.assertTrue(a.PathCount-1<=a.Step.length/4);

			int x,y;
			for(int i=0; i<a.PathCount; i++)
			{
				if(i==0) { x = ix; y = iy; }
				else { x = path[(i-1)*2]; y = path[(i-1)*2+1]; }

				// Waypoint 0 is the source cell and waypoint i is path pair i-1. A segment's Step
				// is its pixel change divided by DurationStep, e.g. one 80 px cell over 100 ms
				// gives 0.8 px per ms.
				a.Path[i*4+0] = (int)(boardX1+x*boardCellSize);
				a.Path[i*4+1] = (int)(boardY1+y*boardCellSize);
				a.Path[i*4+2] = (int)(boardX1+(x+1)*boardCellSize);
				a.Path[i*4+3] = (int)(boardY1+(y+1)*boardCellSize);

				if(i>0) {
					a.Step[(i-1)*4+0] = ((float)(a.Path[i*4+0]-a.Path[(i-1)*4+0]))/((float)a.DurationStep);
					a.Step[(i-1)*4+1] = ((float)(a.Path[i*4+1]-a.Path[(i-1)*4+1]))/((float)a.DurationStep);
					a.Step[(i-1)*4+2] = ((float)(a.Path[i*4+2]-a.Path[(i-1)*4+2]))/((float)a.DurationStep);
					a.Step[(i-1)*4+3] = ((float)(a.Path[i*4+3]-a.Path[(i-1)*4+3]))/((float)a.DurationStep);
				}
			}

			// The board changes at once while only the picture moves: the source quad is hidden
			// with -1 coordinates, and the destination quad starts on the source cell with the
			// ball's sprite.
			int c = state.Balls[iy*9+ix];
			state.Balls[iy*9+ix] = 0;
			qtBalls.setCursor(iy*9+ix);
			qtBalls.setQuad(-1,-1,-1,-1,  0,0,0,0);
			state.Balls[newIy*9+newIx] = c;
			qtBalls.setCursor(newIy*9+newIx);
			// Each color uses an eighth of the ball texture width: color c spans u from
			// (c-1)*0.125 to c*0.125.
			qtBalls.setQuad(a.Path[0],a.Path[1],a.Path[2],a.Path[3],  ((float)(c-1))*0.125f,0,((float)(c-1+1))*0.125f,1);
			
			Log.v(TAG, "Ball move: "+ix+","+iy+" -> "+newIx+","+newIy);
			
			return true;
		}

		return false;
	}

	/**
	 * The quad starts hidden and then grows from a half-size square centered in the cell to the
	 * full cell over 300 or 500 ms; the board cell is set whether or not quads exist.
	 */
	private void ballAdd(int ix, int iy, int ball)
	{
		Assert.assertTrue(ix>=0 && ix<9 && iy>=0 && iy<9);
		Assert.assertTrue(ball>=1 && ball<=7);

		if(qtBalls!=null) // if not early call of ballAdd
		{
			int x1 = (int)(boardX1+ix*boardCellSize);
			int y1 = (int)(boardY1+iy*boardCellSize);
			int x2 = (int)(boardX1+(ix+1)*boardCellSize);
			int y2 = (int)(boardY1+(iy+1)*boardCellSize);

			qtBalls.setCursor(iy*9+ix);
			qtBalls.setQuad(-1,-1,-1,-1,  ((float)(ball-1))*0.125f,0,((float)(ball-1+1))*0.125f,1);

			BallAnimation a = ballAnimation[iy*9+ix];
			a.Active = true;
			a.StartTime = SystemClock.uptimeMillis();
			a.Duration = state.AccelerateBallsAnimation?300:500;
			a.FinishX1 = x1;
			a.FinishY1 = y1;
			a.FinishX2 = x2;
			a.FinishY2 = y2;
			// The start corners are the cell center plus or minus a quarter cell, e.g. an 80 px
			// cell at x 160..240 starts at 180..220.
			a.StartX1 = (int)((x2-x1)/2+x1-boardCellSize/4f);
			a.StartY1 = (int)((y2-y1)/2+y1-boardCellSize/4f);
			a.StartX2 = (int)((x2-x1)/2+x1+boardCellSize/4f);
			a.StartY2 = (int)((y2-y1)/2+y1+boardCellSize/4f);
			a.StepX1 = ((float)(a.FinishX1-a.StartX1))/((float)a.Duration);
			a.StepY1 = ((float)(a.FinishY1-a.StartY1))/((float)a.Duration);
			a.StepX2 = ((float)(a.FinishX2-a.StartX2))/((float)a.Duration);
			a.StepY2 = ((float)(a.FinishY2-a.StartY2))/((float)a.Duration);
		}

		state.Balls[iy*9+ix] = ball;
	}
	
	private void ballRemove(int ix, int iy, boolean scoreBallMovement)
	{
		Assert.assertTrue(ix>=0 && ix<9 && iy>=0 && iy<9);
		Assert.assertTrue(state.Balls[iy*9+ix]>0);

		if(qtBalls!=null) // if not early call of ballRemove
		{
			int x1 = (int)(boardX1+ix*boardCellSize);
			int y1 = (int)(boardY1+iy*boardCellSize);
			int x2 = (int)(boardX1+(ix+1)*boardCellSize);
			int y2 = (int)(boardY1+(iy+1)*boardCellSize);
	
			BallAnimation a = ballAnimation[iy*9+ix];
			a.Active = true;
			int fx1,fy1,fx2,fy2;
			a.StartTime = SystemClock.uptimeMillis();
			int spd = state.AccelerateBallsAnimation?300:500;
			// Scored balls shrink toward the point ((boardX2-boardX1)/4, boardY1/2) above the
			// board over spd plus a random 0..199 ms, so they arrive staggered.
			if(scoreBallMovement)
			{
				a.Duration = random.nextInt(200)+spd;
				fx1 = fx2 = (boardX2-boardX1)/4;
				fy1 = fy2 = boardY1/2;
			}
			else
			{
				// Other removals slide off the nearer side, columns 0..4 to the left and 5..8 to
				// the right, taking spd ms per column to cross; e.g. ix=2 at spd 500 takes 1500
				// ms.
				a.Duration = Math.abs(ix<=4?ix:8-ix)*spd+spd;
				fx1 = (int)(ix<=4?-boardCellSize:boardX2);
				fx2 = (int)(ix<=4?0:boardX2+boardCellSize);
				fy1 = y1;
				fy2 = y2;
			}
			a.FinishX1 = fx1;
			a.FinishY1 = fy1;
			a.FinishX2 = fx2;
			a.FinishY2 = fy2;
			a.StartX1 = x1;
			a.StartY1 = y1;
			a.StartX2 = x2;
			a.StartY2 = y2;
			a.StepX1 = ((float)(a.FinishX1-a.StartX1))/((float)a.Duration);
			a.StepY1 = ((float)(a.FinishY1-a.StartY1))/((float)a.Duration);
			a.StepX2 = ((float)(a.FinishX2-a.StartX2))/((float)a.Duration);
			a.StepY2 = ((float)(a.FinishY2-a.StartY2))/((float)a.Duration);
		}

		state.Balls[iy*9+ix] = 0;
	}
	
	/**
	 * Stops early once no free cell is left; the reserved preview cells are not avoided here.
	 */
	private void ballAddRandom(int ballCount)
	{
		for(int i=0; i<ballCount; i++)
		{
			int[] n = getRandomNext(false);
			if(n==null) { return; }
			ballAdd(n[0],n[1],n[2]);
		}
	}

	/**
	 * Slots with x -1 are empty and skipped. If a moved ball now sits on a reserved cell, that
	 * preview lands on another free, unreserved cell and keeps its color; when none is left, the
	 * remaining previews are dropped.
	 */
	private void ballAddNext()
	{
		Assert.assertTrue(state.Next.length==3*3);
		
		for(int i=0; i<3; i++)
		{
			int ix = state.Next[i*3+0];
			int iy = state.Next[i*3+1];
			int bc = state.Next[i*3+2];

			if(ix!=-1)
			{
				if(state.Balls[iy*9+ix]!=0) // cell already taken by a moved ball
				{
					int[] n = getRandomNext(true);
					if(n==null) return;
					ix = n[0];
					iy = n[1];
				}
				ballAdd(ix,iy,bc);

				// In mode 2 the grow animation is redirected to start from the preview slot above
				// the board, taking about 50 ms per cell of horizontal plus vertical distance to
				// the target.
				if(state.GameMode==2) {
					int xc = (int)(((float)boardX1) + (float)((boardX2-boardX1)/2) + (float)(i-1)*(boardCellSize/2f));
					int yc = (int)(((float)boardY1) - boardCellSize + boardCellSize/2f);
					int d = (int)(boardCellSize/4f);
					BallAnimation a = ballAnimation[iy*9+ix];
					a.StartX1 = xc-d;
					a.StartY1 = yc-d;
					a.StartX2 = xc+d;
					a.StartY2 = yc+d;
					a.Duration = (int)((Math.abs(a.FinishX1-xc)+Math.abs(a.FinishY1-yc))/boardCellSize*50f);
					a.StepX1 = ((float)(a.FinishX1-a.StartX1))/((float)a.Duration);
					a.StepY1 = ((float)(a.FinishY1-a.StartY1))/((float)a.Duration);
					a.StepX2 = ((float)(a.FinishX2-a.StartX2))/((float)a.Duration);
					a.StepY2 = ((float)(a.FinishY2-a.StartY2))/((float)a.Duration);
				}
			}
		}
	}

	/**
	 * Clearing every x first means the reservation check in getRandomNext sees only the slots
	 * picked in this call, so the three new previews take distinct free cells.
	 */
	private void ballSetNext()
	{
		Assert.assertTrue(state.Next.length==3*3);

		int[] n;
		
		for(int i=0; i<3; i++)
			// reset next balls position; -1 in the x part marks an empty slot
			state.Next[i*3+0] = -1;

		for(int i=0; i<3; i++)
		{
			n = getRandomNext(true);
			if(n!=null)
			{
				state.Next[i*3+0] = n[0];
				state.Next[i*3+1] = n[1];
				state.Next[i*3+2] = n[2];
			}
			else
				state.Next[i*3+0] = -1;
		}

		ballSetNextQuads();
	}

	private void ballSetNextQuads()
	{
		if(qtBallNext!=null)
		{
			Assert.assertTrue(qtBallNext.count==3);

			qtBallNext.setCursor(0);
			for(int i=0; i<3; i++)
			{
				// In modes 0 and 1 each preview is a half-size ball in its reserved cell; in other
				// modes the previews form a row of three above the board center, half a cell
				// apart.
				int ix = state.Next[i*3+0];
				int iy = state.Next[i*3+1];
				int bc = state.Next[i*3+2];
	
				if(ix==-1)
					qtBallNext.setQuad(-1,-1,-1,-1);
				else
				{
					int xc,yc;
					if(state.GameMode==0 || state.GameMode==1) {
						xc = (int)(((float)boardX1) + (float)ix*boardCellSize + boardCellSize/2f);
						yc = (int)(((float)boardY1) + (float)iy*boardCellSize + boardCellSize/2f);
					} else {
						xc = (int)(((float)boardX1) + (float)((boardX2-boardX1)/2) + (float)(i-1)*(boardCellSize/2f));
						yc = (int)(((float)boardY1) - boardCellSize + boardCellSize/2f);
					}
					int d = (int)(boardCellSize/4f);
					qtBallNext.setQuad(xc-d,yc-d,xc+d,yc+d,
						((float)(bc-1))*0.125f,0f,((float)(bc-1+1))*0.125f,1f);
				}
			}
		}
	}

	/**
	* Returns ix, iy and a random color for a free cell on board
	* or null if there are no free cells.
	* If alsoCheckNextBalls is set, cells reserved for the next balls are skipped.
	* */
	private int[] getRandomNext(boolean alsoCheckNextBalls)
	{
		// Makes up to 100 random probes, then scans in index order for the first acceptable cell,
		// returning null only when no cell qualifies. Colors are 1..6 in mode 0 and 1..7
		// otherwise.
		int m = state.GameMode==0?6:7;
		int ix=-1, iy=-1;
		boolean f = false;
		
		for(int t=0; t<100; t++)
		{
			ix = random.nextInt(9);
			iy = random.nextInt(9);

			if(state.Balls[iy*9+ix]==0)
			{
				if(!alsoCheckNextBalls
				|| ((state.Next[0*3+0]!=ix || state.Next[0*3+1]!=iy)
				&&  (state.Next[1*3+0]!=ix || state.Next[1*3+1]!=iy)
				&&  (state.Next[2*3+0]!=ix || state.Next[2*3+1]!=iy)))
				{
					f = true;
					break;
				}
			}
		}

		if(!f)
		{
			for(int j=0; j<9*9; j++)
			{
				if(state.Balls[j]==0)
				{
					ix = j%9;
					iy = j/9;

					if(!alsoCheckNextBalls
					|| ((state.Next[0*3+0]!=ix || state.Next[0*3+1]!=iy)
					&&  (state.Next[1*3+0]!=ix || state.Next[1*3+1]!=iy)
					&&  (state.Next[2*3+0]!=ix || state.Next[2*3+1]!=iy)))
					{
						f = true;
						break;
					}
				}
			}
		}

		if(!f)
			return null;
		else
		{
			// reuses one array to skip a temporary allocation
			randomNext[0] =   ix; // should be
			randomNext[1] =   iy; // in this order
			randomNext[2] = random.nextInt(m)+1;
			return randomNext;
		}
	}

	/**
	 * Old balls slide off and the score digits return to 0 while the old State is still in place;
	 * only then is a fresh State created.
	 */
	private void gameNew()
	{
		for(int j=0; j<9*9; j++)
		{
			if(state.Balls[j]!=0)
			{
				int ix = j%9;
				int iy = j/9;
				ballRemove(ix, iy, false);
			}
		}

		if(state.Score!=0)
		{
			gameScore(-state.Score);
		}
		
		state = new State();

		// Options are read from mode-0 storage whatever the game mode; the highest score then
		// comes from the new mode's storage.
		GameStorage gs = new GameStorage(activity, 0);
		state.GameMode = Integer.parseInt(gs.appdataGetValue("game_mode", "0"));
		state.AccelerateBallsAnimation = Boolean.parseBoolean(gs.appdataGetValue("accelerate_balls_animation", "false"));
		state.UseDarkBackground = Boolean.parseBoolean(gs.appdataGetValue("use_dark_background", "false"));
		gs.close();
		
		if(qt6dHighestScore!=null)
		{
			gs = new GameStorage(activity, state.GameMode);
			highestScore = gs.scoresGetMaximumScore();
			gs.close();
			
			qt6dHighestScore.setDigits(highestScore);
			qt6dHighestScore.setPosition((int)(boardCellSize*7f-qt6dHighestScore.getWidth()/2), (int)(boardY1-boardCellSize*1.4f), true);
		}

		// Three random balls start the game, then three previews are picked.
		ballAddRandom(3);
		ballSetNext();
		// Three balls cannot form a row, so this call ends in checkGameOver, which leaves
		// IsGameOver false on the non-full board.
		checkScore();
		
		Log.v(TAG, "New Game: mode = "+state.GameMode);
	}

	/**
	 * Adds points, which may be negative as in undo and new game, and then recenters the digits;
	 * the best score only ever rises here.
	 */
	private void gameScore(int points)
	{
		state.Score += points;

		if(qt6dScore!=null)
		{
			qt6dScore.setDigits(state.Score);
			qt6dScore.setPosition((int)(boardCellSize*2f-qt6dScore.getWidth()/2), (int)(boardY1-boardCellSize*1.4f), true);
		}
		
		if(qt6dHighestScore!=null && state.Score>highestScore)
		{
			highestScore = state.Score;
			
			qt6dHighestScore.setDigits(highestScore);
			qt6dHighestScore.setPosition((int)(boardCellSize*7f-qt6dHighestScore.getWidth()/2), (int)(boardY1-boardCellSize*1.4f), true);
		}
		
		Log.v(TAG, "Scored for "+points+" points");
	}

	/**
	 * The game ends only when no cell is empty; GameOverActivity receives the score and the mode.
	 */
	private void checkGameOver()
	{
		boolean f=false;
		for(int j=0; j<9*9; j++)
		{
			if(state.Balls[j]==0)
			{
				f=true;
				break;
			}
		}

		state.IsGameOver = !f;
		if(state.IsGameOver) {
			Log.v(TAG, "Game Over");
			
			Intent i = new Intent(activity, GameOverActivity.class);
			i.putExtra("score", state.Score);
			i.putExtra("game_mode", state.GameMode);
			activity.startActivity(i);
		}
	}

	// for each of the 4 directions (horizontal, vertical, diagonal 1, diagonal 2)
	// up to 9 cells as x,y pairs
	final int[] scoreDirection = new int[4*9*2];
	// number of cells found for each direction
	final int[] scoreDirectionUsed = new int[4];

	// diagonals as x,y pairs, each one starts with -1,-1
	final int[] diagPrimary = {
		-1,-1,   4,0,   5,1,   6,2,   7,3,   8,4,
		-1,-1,   3,0,   4,1,   5,2,   6,3,   7,4,   8,5,
		-1,-1,   2,0,   3,1,   4,2,   5,3,   6,4,   7,5,   8,6,
		-1,-1,   1,0,   2,1,   3,2,   4,3,   5,4,   6,5,   7,6,   8,7,
		-1,-1,   0,0,   1,1,   2,2,   3,3,   4,4,   5,5,   6,6,   7,7,   8,8,
		-1,-1,   0,1,   1,2,   2,3,   3,4,   4,5,   5,6,   6,7,   7,8,
		-1,-1,   0,2,   1,3,   2,4,   3,5,   4,6,   5,7,   6,8,
		-1,-1,   0,3,   1,4,   2,5,   3,6,   4,7,   5,8,
		-1,-1,   0,4,   1,5,   2,6,   3,7,   4,8
	};

	/**
	 * Anti-diagonals in the same -1,-1 separated form as diagPrimary; both tables list only
	 * diagonals of 5 to 9 cells, since shorter ones cannot hold a row of five.
	 */
	final int[] diagSecondary = {
		-1,-1,   4,0,   3,1,   2,2,   1,3,   0,4,
		-1,-1,   5,0,   4,1,   3,2,   2,3,   1,4,   0,5,
		-1,-1,   6,0,   5,1,   4,2,   3,3,   2,4,   1,5,   0,6,
		-1,-1,   7,0,   6,1,   5,2,   4,3,   3,4,   2,5,   1,6,   0,7,
		-1,-1,   8,0,   7,1,   6,2,   5,3,   4,4,   3,5,   2,6,   1,7,   0,8,
		-1,-1,   8,1,   7,2,   6,3,   5,4,   4,5,   3,6,   2,7,   1,8,
		-1,-1,   8,2,   7,3,   6,4,   5,5,   4,6,   3,7,   2,8,
		-1,-1,   8,3,   7,4,   6,5,   5,6,   4,7,   3,8,
		-1,-1,   8,4,   7,5,   6,6,   5,7,   4,8
	};

	/**
	 * Each pass of the loop finds at most one new run of five or more same-colored balls in a
	 * direction not yet used, so one call records at most one run per direction, such as a
	 * horizontal and a vertical row crossing at the moved ball. The loop ends when a pass finds
	 * nothing new.
	 */
	private boolean checkScore()
	{
		int hc,vc,h,v,hx,hy,vx,vy;

		hc = -1; hx = -1; hy = -1; // h - horizontal [x,y] coordinate val
		v = -1; vc = -1; vx = -1; vy = -1; // v - vertical [x,y] coordinate val
		scoreDirectionUsed[0] = 0; // horizontal
		scoreDirectionUsed[1] = 0; // vertical
		scoreDirectionUsed[2] = 0; // diagonal 1
		scoreDirectionUsed[3] = 0; // diagonal 2

		int vi; // start index of the current diagonal run

		// scans for 5+ balls rows, collecting them per direction;
		// then removes the collected balls and scores them.
		// returns false only when no row is found
		while(true)
		{
			boolean hb;
			boolean vb;

			hb = false;
			vb = false;

			for(int j=0; j<9; j++)
			{
				h =-1; hc =-1; // need to initialize
				v =-1; vc =-1; // before inner cycle

				for(int i=0; i<9; i++)
				{
					int hval = state.Balls[j*9+i];
					int vval = state.Balls[i*9+j];

					// horizontal
					if(h==hval)
						hc++;
					else { h = hval; hc = 1; hx = i; hy = j; }

					// A run is recorded only at its last cell, at the row end or before a
					// different value, so hc is its full length. Example: color 3 at x=2..7 on row
					// j is recorded at i=7 with hx=2 and hc=6.
					if(scoreDirectionUsed[0]==0
					&& hc>=5 && h>0
					&& (i==8 || state.Balls[j*9+i+1] != h))
					{
						hb=true;
						break;
					}

					// vertical
					if(v==vval)
						vc++;
					else { v = vval; vc = 1; vx = j; vy = i; }

					if(scoreDirectionUsed[1]==0
					&& vc>=5 && v>0
					&& (i==8 || state.Balls[(i+1)*9+j] != v))
					{
						vb=true;
						break;
					}
				}

				// The first hit stops the scan; a run in another direction is found on the next
				// pass of the while loop.
				if(hb || vb) break;
			}

			// check horizontal
			if(hb) // hc>=5 already in inner loop
			{
				// scoreDirection holds up to 9 x,y pairs per direction, at offset direction*18.
				scoreDirectionUsed[0] = hc;
				for(int i=hx; i<hx+hc; i++)
				{
					scoreDirection[(i-hx)*2+0+0] = i;
					scoreDirection[(i-hx)*2+0+1] = hy;
				}
			}

			// check vertical
			else if(vb) // vc>=5 already in inner loop
			{
				scoreDirectionUsed[1] = vc;
				for(int i=vy; i<vy+vc; i++)
				{
					scoreDirection[(i-vy)*2+(1*9*2)+0] = vx;
					scoreDirection[(i-vy)*2+(1*9*2)+1] = i;
				}
			}

			// check diagonal 1
			else {
				vb = false;
				vi = -1;

				int dl = diagPrimary.length/2; // cause it's array of x,y pairs
				for(int i=0; i<dl; i++)
				{
					int x = diagPrimary[i*2+0];
					int y = diagPrimary[i*2+1];
					// A -1,-1 separator starts a new diagonal, so runs never join across
					// diagonals.
					if(x==-1)
					{
						v =-1;
						vc=-1;
						vi=-1;
					}
					else {
						int vval = state.Balls[y*9+x];

						if(v==vval)
							vc++;
						else { v = vval; vc = 1; vi = i; }

						if(scoreDirectionUsed[2]==0
						&& vc >= 5
						&& v > 0
						&& (i==dl-1
						|| diagPrimary[(i+1)*2] == -1
						|| state.Balls[diagPrimary[(i+1)*2+1]*9+diagPrimary[(i+1)*2]] != v))
						{
							vb = true;
							break;
						}
					}
				}

				if(vb) // vc>=5 already in inner loop
				{
					scoreDirectionUsed[2] = vc;
					for(int i=vi; i<vi+vc; i++)
					{
						scoreDirection[(i-vi)*2+(2*9*2)+0] = diagPrimary[i*2+0];
						scoreDirection[(i-vi)*2+(2*9*2)+1] = diagPrimary[i*2+1];
					}
				}

				// check diagonal 2
				else {
					vb = false;

					dl = diagSecondary.length/2; // cause it's array of x,y pairs
					for(int i=0; i<dl; i++)
					{
						int x = diagSecondary[i*2+0];
						int y = diagSecondary[i*2+1];
						if(x==-1)
						{
							v =-1;
							vc=-1;
							vi=-1;
						}
						else {
							int vval = state.Balls[y*9+x];

							if(v==vval)
								vc++;
							else { v = vval; vc = 1; vi = i; }

							if(scoreDirectionUsed[3]==0
							&& vc >= 5
							&& v > 0
							&& (i==dl-1
							|| diagSecondary[(i+1)*2] == -1
							|| state.Balls[diagSecondary[(i+1)*2+1]*9+diagSecondary[(i+1)*2]] != v))
							{
								vb = true;
								break;
							}
						}
					}

					if(vb) // vc>=5 already in inner loop
					{
						scoreDirectionUsed[3] = vc;
						for(int i=vi; i<vi+vc; i++)
						{
							scoreDirection[(i-vi)*2+(3*9*2)+0] = diagSecondary[i*2+0];
							scoreDirection[(i-vi)*2+(3*9*2)+1] = diagSecondary[i*2+1];
						}
					}
				}
			}
			
			if(!hb && !vb)
				break;
		}

		// count all score direction balls and remove them
		int s = 0; // s - scores count
		float six = 0, siy = 0;
		// Removed cells are marked -1000 in this copy, so a ball shared by two crossing rows is
		// removed and counted once.
		int[] sb = state.Balls.clone(); // sb - board copy marking already removed balls

		for(int j=0; j<4; j++)
		{
			for(int i=0; i<scoreDirectionUsed[j]; i++)
			{
				int ix = scoreDirection[j*9*2+i*2+0];
				int iy = scoreDirection[j*9*2+i*2+1];
				if(sb[iy*9+ix]!=-1000)
				{
					ballRemove(ix,iy,true);
					sb[iy*9+ix]=-1000;
					six+=(float)ix;
					siy+=(float)iy;
					s++;
				}
			}
		}

		if(s>0)
		{
			int points;
			
			switch(state.GameMode) {
			case 0:
				// Example: a plain five scores (5-4)*5 = 5, and a 5+5 cross sharing one ball gives
				// s=9 and 45 points, plus 5 per earlier consecutive scoring move in mode 0.
				points = (s-4)*s+state.ScoreRow*5; // bonus for consecutive scoring moves
				break;
			case 1:
			default:
				points = s*(s-4);
				break;
			}
			gameScore(points);
			
			// The label is centered on the mean cell of the removed balls, in pixels relative to
			// the board origin, which setupFloatingScoreAnimation adds.
			setupFloatingScoreAnimation((int)(boardCellSize*(six/(float)s+0.5f)),(int)(boardCellSize*(siy/(float)s+0.5f)), points);
		} else checkGameOver();

		return s>0;
	}

	/**
	 * Labels the target 0 and spreads labels outward over free cells until the start, treated as
	 * free, gets one; then it walks from the start to ever smaller labels. It returns x,y pairs
	 * from the first step through the target, excluding the start, or null.
	 */
	private int[] findPath(int x1, int y1, int x2, int y2)
	{
		Assert.assertTrue(x1>=0 && x1<9 && y1>=0 && y1<9);
		Assert.assertTrue(x2>=0 && x2<9 && y2>=0 && y2<9);
		Assert.assertTrue(x1!=x2 || y1!=y2);

		int[] c = state.Balls.clone();
		// Free cells become -1 and occupied ones -1-100*color, at most -101, so only -1 cells are
		// ever labelled.
		for(int i=0; i<9*9; i++) c[i] = -1-(c[i]*100); // -1 = free cell, less than -1 = occupied
		c[y1*9+x1] = -1;
		c[y2*9+x2] = 0;

		// расставляем метки по полю
		boolean b;
		// Labels spread in place during a sweep; each newly labelled cell holds one more than the
		// neighbour that labelled it and is never relabelled, which is all the walk back needs.
		do
		{
			b = false;
			for(int y=0; y<9; y++)
			{
				for(int x=0; x<9; x++)
				{
					int v = c[y*9+x];
					if(v>=0)
					{
						if(x>0 && c[y*9+x-1]==-1) { b=true; c[y*9+x-1]=v+1; }
						if(x<8 && c[y*9+x+1]==-1) { b=true; c[y*9+x+1]=v+1; }
						if(y>0 && c[(y-1)*9+x]==-1) { b=true; c[(y-1)*9+x]=v+1; }
						if(y<8 && c[(y+1)*9+x]==-1) { b=true; c[(y+1)*9+x]=v+1; }
					}
				}
			}
		} while(b && c[y1*9+x1]==-1);

		// если нужная клетка не в закрытом состоянии,
		// значит, она была достигнута при заполнению поля цифрами,
		// можно воссоздать путь от клетки (x1,y1) к (x2,y2), проходя
		// каждый раз через клетку, на единицу меньшую текущей,
		// начиная с 'c[y1*9+x1]' (которая и есть длина пути)...
		if(c[y1*9+x1]!=-1)
		{
			// The length equals the start's label, one pair per step.
			int[] p = new int[c[y1*9+x1]*2]; // path array
			int pi=0; // path index

			int x=x1, y=y1;
			do
			{
				// значение ячейки текущей позиции
				int v = c[y*9+x];

				// перебираем зигзагом все четыре стороны,
				// надеемся найти сторону, которая на единицу
				// меньше нашей текущей позиции
				b = false;
				// The parity of x+y picks whether horizontal or vertical neighbours are tried
				// first, so the walk tends to alternate and gives a staircase rather than an L
				// shape.
				for(int i=0; i<2; i++) {
					if(((x+y+i)&1)==1)
					{
						if(x>0 && c[y*9+x-1]==v-1) { x--; b = true; break; }
						if(x<8 && c[y*9+x+1]==v-1) { x++; b = true; break; }
					}
					else
					{
						if(y>0 && c[(y-1)*9+x]==v-1) { y--; b = true; break; }
						if(y<8 && c[(y+1)*9+x]==v-1) { y++; b = true; break; }
					}
				}

				// The walk stops at the target: its label 0 would need a -1 neighbour, and the
				// first sweep already labelled every free neighbour of the target. On an empty
				// board, from (0,0) to (2,0) the start gets 2 and the result is {1,0, 2,0}.
				if(b)
				{
					p[pi*2]=x; p[pi*2+1]=y; pi++;
				}
			} while(b);

			Log.v(TAG, "Path "+x1+","+y1+" -> "+x2+","+y2+" is found with length "+(p.length/2));
			
			return p;
		}
		else {
			Log.v(TAG, "Path "+x1+","+y1+" -> "+x2+","+y2+" is not found");
			return null;
		}
	}

	/**
	 * Picks a free slot, or else the one with the oldest StartTime, and then clamps the label to
	 * stay 10 px inside the screen.
	 */
	private void setupFloatingScoreAnimation(int startX, int startY, int score)
	{
		int j = -1;

		for(int i=0; i<floatingScoreAnimation.length; i++)
		if(!floatingScoreAnimation[i].Active) { j=i; break; }

		if(j==-1)
		{
			// all slots busy: reuse the oldest one
			j = 0;
			long t = floatingScoreAnimation[0].StartTime;
			for(int i=1; i<floatingScoreAnimation.length; i++)
			if(t>floatingScoreAnimation[i].StartTime) { t=floatingScoreAnimation[i].StartTime; j=i; }
		}

		FloatingScoreAnimation a = floatingScoreAnimation[j];
		a.Active = true;
		a.StartTime = SystemClock.uptimeMillis();
		a.Duration = 1500;
		a.Score.setDigits(score);

		int sw = a.Score.getWidth();
		int sh = a.Score.getHeight();

		// startX and startY are board-relative centers; subtracting half the label size centers
		// the label on them.
		a.StartX = boardX1+startX-sw/2;
		a.StartY = boardY1+startY-sh/2;

		if(a.StartX<10) a.StartX=10;
		else if(a.StartX+sw>renderer.getScreenWidth()-10) a.StartX = renderer.getScreenWidth()-10-sw;

		if(a.StartY<10) a.StartY=10;
		else if(a.StartY+sh>renderer.getScreenHeight()-10) a.StartY = renderer.getScreenHeight()-10-sh;
	}
}
