/*
 * Plans and plays the moves of a computer backgammon side that always moves as black, upward from
 * point 0 toward its home on points 18 to 23, and decides whether to offer or accept a double.
 * nextMove copies the caller's dice position, points board at the copy's cells, and runs a fixed
 * ladder of heuristics. Many heuristics test a pair of moves on a further scratch copy, then
 * replay them on the planning copy and record them in moves; the finished plan is handed out one
 * move per call. Each board row holds a count and a colour code, with 24 and 25 as black's and
 * white's bars and 26 as the bear-off target. The level set through setup decides which heuristics
 * run.
 */
package com.nokia.mid.appl.bckg.s;

import com.nokia.mid.appl.bckg.AltRoute;
import com.nokia.mid.appl.bckg.GameView;
import com.nokia.mid.appl.bckg.MoveAnalyzer;
import com.nokia.mid.appl.bckg.Route2;
import com.nokia.mid.appl.bckg.Stage;
import com.nokia.mid.appl.bckg.Track;
import com.nokia.mid.appl.bckg.stages.LeveledStage;

public class BackgammonPlayer extends Stage implements LeveledStage{
	/**
	 * Set once a plan is built; while it is set and the next slot is non-null, nextMove returns
	 * stored moves instead of planning again.
	 */
	public boolean movesReady=false;
	/**
	 * Cells read by every query helper. nextMove points it at the planning copy and the doubling
	 * methods at the passed position, so queries never see the scratch copies used for trial
	 * moves.
	 */
	public byte[][] board;
	public Track position;
	/**
	 * Level -1 plays the first legal move, 0 runs only the basic heuristics, and 1 and 2 add more;
	 * it is set by setup (and briefly by accepts), so it stays 0 otherwise.
	 */
	private byte level;
	/**
	 * Several helpers use the literals 'B' and 'W' rather than these fields, and applyMove always
	 * marks the destination black.
	 */
	public char ownColor='B';
	public char opponentColor='W';
	public BackgammonPlayer(GameView view,byte lvl) {
		super(view,lvl);
	}
	
	public int checkerCount(int pt){
		return board[pt][0];
	}
	public char pointColor(int pt){
		return colorIn(pt,board);
	}
	/**
	 * Colour code 1 is white and 0 is black; anything else, including the -1 that applyMove writes
	 * for an emptied point, reads as a blank.
	 */
	public char colorIn(int pt,byte[][] pos){
		if(pos[pt][1]==1)
			return 'W';
		if(pos[pt][1]==0)
			return 'B';
		return ' ';
	}
	/**
	 * Home is clear when the colour has nothing on its bar and nothing outside its home: black
	 * scans 0-17 with bar 24, and white scans 6-24 with bar 25.
	 */
	public boolean isHomeClear(char color){
		int start=6,end=25,bn=25;
		if(color=='B'){
			start=0;end=18;bn=24;
		}
		if(checkerCount(bn)>0) return false;
		for(int i=start;i<end;i++)
			if(pointColor(i)==color&&checkerCount(i)!=0)
				return false;
		return true;
	}

	/**
	 * Index 26 or above means bearing off and needs a clear home. Points 0-23 are open when owned
	 * or holding at most one checker, so an opposing blot can be hit. Bar indices 24 and 25 always
	 * give false.
	 */
	public boolean canEnter(char color,int index){
			return ((index>=26&&isHomeClear(color)) ||
			(index>=0 && index<=23 && (pointColor(index)==color || checkerCount(index)<=1)));
	}

	public boolean hasBorneOffAll(char color){
		if(color=='B')
			return MoveAnalyzer.hasFirstGoal(board);
		else
			return MoveAnalyzer.hasSecondGoal(board);
	}
	
	public boolean isGameOver(){
		return hasBorneOffAll('B')||hasBorneOffAll('W');
	}
	

	/**
	 * Applies a black move to pos's cells. A lone white checker on the destination is sent to
	 * index 25 first, an emptied source loses its colour, and the destination is marked black. The
	 * move-table entry for the source and die slot then supplies the remaining-dice counts: two
	 * for Route2 and one for AltRoute.
	 */
	public void applyMove(Track pos,byte[] move){
		byte[][] poly=pos.getCells();
		
		byte fromIndex=move[1];
		byte toIndex=move[2];
		byte dieIndex=move[3];
		byte[][][] m=pos.getMoveTable();

		if(poly[toIndex][1]==1 && poly[toIndex][0]==1){
			poly[toIndex][0]--;
			poly[25][0]++;
		}
		poly[fromIndex][0]--;
		// Clearing the colour keeps pointColor from reporting an empty point as owned.
		if(poly[fromIndex][0]==0)poly[fromIndex][1]=(byte)-1;
		poly[toIndex][0]++;
		poly[toIndex][1]=0;

		if(pos instanceof Route2){
			((Route2)pos).setRemaining(m[fromIndex][dieIndex][1]);
			((Route2)pos).setSecondRemaining(m[fromIndex][dieIndex][2]);
		}else{
			((AltRoute)pos).setRemaining(m[fromIndex][dieIndex][1]);
		}
	}	 

	/**
	 * Route2 holds two dice in slots 0 and 1, each usable while its remaining flag is 1. AltRoute
	 * repeats one value, valid for every slot below its remaining count. Any other slot gives -1,
	 * which callers treat as no die, so loops over slots 0-3 see only real dice.
	 */
	public int dieValueFor(Track p,int dieIndex){
		if(p instanceof Route2){
			Route2 p2=(Route2)p;
			if(dieIndex==0 && p2.getRemaining()==1)
				return p2.getFirst();
			if(dieIndex==1 && p2.getSecondRemaining()==1)
				return p2.getSecond();
        }else{
        	AltRoute p2=(AltRoute)p;
        	if(dieIndex<p2.getRemaining()&&dieIndex>=0)
        		return p2.getFirst();
        }
        	return -1;
	}
	
	public int getDieValue(int dieIndex){
		return dieValueFor(position, dieIndex);
	}
	
	/**
	 * Builds the move {1, from, to, die slot}. The distance is 24-from when bearing off to 26,
	 * to+1 from the bar at 24, and otherwise to-from. For Route2 the slot is 1 or 2 when the first
	 * or second unused die matches. AltRoute moves and unmatched Route2 moves keep slot 0.
	 */
	public byte[] buildMove(int fromIndex,int toIndex){
		byte[] move=new byte[4];
		move[0]=1;
		move[1]=(byte)(fromIndex);
		move[2]=(byte)(toIndex);
		int dieUsed=0;
		
		int rawDie;
		if(toIndex==26)
			rawDie=24-fromIndex;
		else if(fromIndex==24)
			rawDie=toIndex+1;
		else
			rawDie=toIndex-fromIndex;

		if(position instanceof Route2){
			byte first=0,second=0;
			Route2 p2=(Route2)position;
			
			if(p2.getRemaining()==1) first=p2.getFirst();
			if(p2.getSecondRemaining()==1) second=p2.getSecond();
			
			if(first==(byte)rawDie)
				dieUsed=1;
			else if(second==(byte)rawDie)
				dieUsed=2;
			else if(toIndex==26){
				// A bear-off with no exact die takes the smaller unused die that still covers the
				// distance, and a used die counts as 0. E.g. from 20 to 26 needs 4; with 3 and 6
				// unused, 4 exceeds 3 but fits 6, so the slot is 2.
				if(first<second){
					if(((byte)rawDie)<=first) dieUsed=1;
					else if(((byte)rawDie)<=second) dieUsed=2;
				}else{
					if(((byte)rawDie)<=second) dieUsed=2;
					else if(((byte)rawDie)<=first) dieUsed=1;
				}
			}
		}
		move[3]=(byte)dieUsed;
		return move;
	}
	
	public boolean tryMove(byte[] move){
		return tryRecordMove(position, move);
	}
	
	public boolean isDoubleRoll(){
		return position instanceof AltRoute;
	}
	
	public boolean noDiceLeft(){
		if(position instanceof Route2)
			return ((Route2)position).getRemaining()==0&&((Route2)position).getSecondRemaining()==0;
		return ((AltRoute)position).getRemaining()==0;
	}
	
	/**
	 * Plays the move on pos only if the move table has a destination for that source and die slot.
	 * It appends to moves even when pos is a scratch copy, so trial callers subtract from
	 * moveCount to drop those entries before replaying on position.
	 */
	public boolean tryRecordMove(Track pos,byte[] move){
		byte fromIndex=move[1];
		byte dieIndex=move[3];
		byte[][][] m=pos.getMoveTable();
		if(m[fromIndex][dieIndex][0]!=(byte)(-1)){
			applyMove(pos, move);
			moves[moveCount++]=move;
			return true;
		}else return false;
	}

	/**
	 * Copies the cells row by row and carries over the dice values and remaining counts, so trial
	 * moves on the copy leave the original's cells untouched.
	 */
	public Track copyPosition(Track p){
		byte[][] poly=p.getCells();
		byte[][] poly2=new byte[poly.length][poly[0].length];
		
		for(int i=0;i<poly2.length;i++)
			System.arraycopy(poly[i],0,poly2[i],0,poly[i].length);
		
		if(p instanceof Route2)
			return new Route2(poly2,(byte)0,((Route2)p).getFirst(),((Route2)p).getSecond(),((Route2)p).getRemaining(),((Route2)p).getSecondRemaining());
		
		return new AltRoute(poly2,(byte)0,((AltRoute)p).getFirst(),((AltRoute)p).getRemaining());
	}
	
	/**
	 * Moves of the current plan, sized to maxMoves; slots stay null when fewer moves are found.
	 */
	public byte[][] moves;
	/**
	 * Next free slot in moves; trial moves bump it and their callers rewind it.
	 */
	public byte moveCount;
	public byte maxMoves;
	/**
	 * Index of the next stored move that nextMove hands out.
	 */
	public byte moveIndex;
	
	
	private boolean isBlotOf(int index,char color){
		return checkerCount(index)==1&&pointColor(index)==color;
	}
	private boolean isMadePoint(int index,char color){
		return pointColor(index)==color&&checkerCount(index)>=2;
	}
	// True if the point holds exactly two checkers and an opponent checker lies ahead within range
	private boolean isBlockedPair(int toIndex,int fromIndex){
		if(checkerCount(toIndex)==2){
			int range;
			// The scan width depends on the quarter: 6, 8, 12, then 6. E.g. a pair on 10 checks
			// 11-17. Callers use this to skip taking a checker from such a pair.
			if(toIndex<6) range=6;
			else if(toIndex<12) range=8;
			else if(toIndex<18) range=12;
			else range=6;
			for(int i=toIndex+1;i<Math.min(24,toIndex+range);i++)
				if(pointColor(i)==opponentColor)
					return true;
		}
		return false;
	}
	
	// True if the color has a checker near the point: behind it for black, ahead of it for white
	private boolean hasNearbyChecker(int index,char color){
		// Off-board indices give false. Scan positions are clamped to 0 or 23, so near an edge the
		// end point is checked repeatedly. Black looks six points; white looks nine, or six from
		// point 18 up. E.g. white at 14 checks 14-22.
		if(index>23 || index<0) return false;
		if(color=='B'){
			int range;
			if(index<6){
				range=6;
			}else if(index<12){
				range=6;
			}else if(index<18){
				range=6;
			}else{
				range=6;
			}
			for(int i=0;i<range;i++)
				if(pointColor(Math.max(0,index-i))=='B' && checkerCount(Math.max(0,index-i))>=1)
					return true;
		}else if(color=='W'){
			int range;
			if(index>=18){
				range=6;
			}else if(index>=12){
				range=9;
			}else if(index>=6){
				range=9;
			}else{
				range=9;
			}
			for(int i=0;i<range;i++)
				if(pointColor(Math.min(23,index+i))=='W'&& checkerCount(Math.min(23,index+i))>=1)
					return true;
		}else{
			return false;
		}
		return false;
	}
	
	// Cover an own blot, preferably while a second checker refills the point it came from
	private boolean tryCoverBlot(int index){
		// With die i, the covering checker comes from hitDest=index-die, and die j brings another
		// checker from hitDest-die_j onto hitDest. E.g. with a blot on 10 and dice 2 and 3, it
		// plays 5 to 8 and then 8 to 10. Both moves are tried on a copy, the trial entries are
		// rewound, and the pair is replayed on position, so the plan changes only when both are
		// legal.
		if(!isBlotOf(index,ownColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int hitDest=index-getDieValue(i);
			byte[] move1=buildMove(hitDest,index);
			if(hitDest>-1 && canEnter(ownColor,hitDest)){
				for(int j=0;j<4;j++){
					if(j==i || getDieValue(j)==-1) continue;
					int landPoint=hitDest-getDieValue(j);
					byte[] move2=buildMove(landPoint,hitDest);
					if(landPoint>-1&&pointColor(landPoint)==ownColor&&!isBlockedPair(landPoint,hitDest)){
						Track pos=copyPosition(position);
						if(tryRecordMove(pos,move2)){
							if(tryRecordMove(pos,move1)){
								moveCount-=2;
								tryRecordMove(position,move2);
								tryRecordMove(position,move1);
								// Once every black checker is home, leftover dice go to tryEscape;
								// its bearing-off pass returns false, so this loop ends after that
								// pass.
								if(isHomeClear(ownColor)) while(tryEscape()){}
								return true;
							}
							// Only the first trial move was recorded, so one slot is rewound.
							moveCount-=1;
						}
					}
				}
			}
		}
		// Fallback: cover the blot with a single checker
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int hitDest=index-getDieValue(i);
			byte[] move=buildMove(hitDest,index);
			if(hitDest>-1 && pointColor(hitDest)==ownColor && !isBlockedPair(hitDest,index)){
				if(tryMove(move)){
					if(isHomeClear(ownColor)) while(tryEscape()){}
					return true;
				}
			}
		}
		return false;
	}

	// Move an own blot forward to a point the opponent does not hold
	private boolean tryRunBlot(int index){
		if(!isBlotOf(index,ownColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int dest=index+getDieValue(i);
			if(dest<24 && !isMadePoint(dest,opponentColor)){
				byte[] move=buildMove(index,dest);
				if(tryMove(move)){
					if(isHomeClear(ownColor)) while(tryEscape()){}
					return true;
				}
			}
		}
		return false;
	}

	// Move two checkers off the same point, each with a different die
	private boolean trySplitPoint(){
		char oppColor=opponentColor;
		for(int i=0;i<23;i++){
			// Only points with two checkers, or with four or more, qualify.
			if(pointColor(i)!=ownColor || checkerCount(i)==3 || checkerCount(i)==1) continue;
			// Before home is clear, reaching a home-board point ends the search.
			if(!isHomeClear(ownColor) && i>17) return false;
			int start=i;
			for(int j=0;j<4;j++){
				if(getDieValue(j)==-1) continue;
				int mid=i+getDieValue(j);
				byte[] move1=buildMove(i,mid);
				// Because 'W' is named directly, a destination is avoided if a white checker sits
				// on it or up to eight points above it.
				if(mid<24&&!isMadePoint(mid,oppColor)&&!hasNearbyChecker(mid,'W')){
					for(int k=0;k<4;k++){
						if(k==j || getDieValue(k)==-1) continue;
						int far=i+getDieValue(k);
						byte[] move2=buildMove(i,far);
						if(far<24&&!isMadePoint(far,oppColor)&&!hasNearbyChecker(far,'W')){
							Track pos=copyPosition(position);
							if(tryRecordMove(pos,move1)){
								if(tryRecordMove(pos,move2)){
									moveCount-=2;
									tryRecordMove(position,move1);
									tryRecordMove(position,move2);
									if(isHomeClear(ownColor)) while(tryEscape()){}
									return true;
								}
								moveCount-=1;
							}
						}
					}
				}
			}
			// The search stops after the first qualifying point below 12, whether or not a split
			// was found; points from 12 up each get a turn.
			if(start<12) break;
		}
		return false;
	}

	// Land two checkers on the point with no limit on the source points
	private boolean tryMakeAnyPoint(int index){
		return tryMakePoint(index,30);
	}
	
	// Try to land two checkers on a point without exposing blots
	private boolean tryMakePoint(int index,int maxSource){
		// Taking two checkers from one point with equal dice needs more than three there, which
		// leaves at least two behind. A source with at most two checkers is used only if
		// isBlockedPair finds no white checker ahead. E.g. target 5 with dice 3 and 1 draws from 2
		// and 4.
		if(isMadePoint(index,ownColor) || isMadePoint(index,opponentColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int src1=index-getDieValue(i);
			if(src1>-1 && pointColor(src1)==ownColor){
				for(int j=0;j<4;j++){
					if(j==i || getDieValue(j)==-1) continue;
					int src2=index-getDieValue(j);
					if(src2>-1 && pointColor(src2)==ownColor){
						if(getDieValue(i)==getDieValue(j) && checkerCount(src1)<=3) continue;
						// Sources must lie below maxSource or on the bar.
						if((src1<maxSource||src1==24)&&(src2<maxSource||src2==24)){
							if(((checkerCount(src1)>2)||(checkerCount(src1)<=2&&!isBlockedPair(src1,index)))
							&&((checkerCount(src2)>2)||(checkerCount(src2)<=2&&!isBlockedPair(src2,index)))){
								byte[] move1=buildMove(src1,index);
								byte[] move2=buildMove(src2,index);
								Track pos=copyPosition(position);
								if(tryRecordMove(pos,move1)){
									if(tryRecordMove(pos,move2)){
										moveCount-=2;
										tryRecordMove(position,move1);
										tryRecordMove(position,move2);
										if(isHomeClear(ownColor)) while(tryEscape()){}
										return true;
									}
									moveCount-=1;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs only with a clear home, dice left and room in moves. While contact remains, white
	 * checkers on 19-23 trigger blot handling first, and other heuristics for dice that carry that
	 * point past 24. Otherwise each die, second first, bears off from the exact point, else moves
	 * a checker inside home, else bears off from a nearer point.
	 */
	private boolean tryEscape(){
		if(!isHomeClear(ownColor)||noDiceLeft()) return false;
		if(moveCount==maxMoves) return false;
		
		if(!isRaceOver()){
			enemy:
				for(int ei=19;ei<24;ei++ ){
					if(pointColor(ei)!=opponentColor) continue enemy;
					for(int i=18;i<ei;i++ ){
						if(tryRunBlot(i)||tryCoverBlot(i)){
							return true;
						}
					}
					for(int i=0;i<4;i++){
						if(getDieValue(i)==-1||ei<=24-getDieValue(i)) continue;
						if(trySplitPoint()||tryMakePoint(ei,18)||tryAdvanceSafely()||tryHitWithOne(ei)){
							return true;
						}
					}
				}
		}
		// Slots run from 3 down to 0; for Route2 only slots 1 and 0 hold dice.
		for(int i=3;i>=0;i--){
			int dieVal=getDieValue(i);
			if(dieVal==-1) continue;
			// ....Bearing off...
			if(checkerCount(24-dieVal)>0&&pointColor(24-dieVal)==ownColor){
				byte[] move=buildMove(24-dieVal,26);
				tryMove(move);
				continue;
			}
			// ....Moving within [18-23] ...
			int homeSrc=23-dieVal;
			while(homeSrc>=18){
				if(checkerCount(homeSrc)>0&&pointColor(homeSrc)==ownColor){
					byte[] move=buildMove(homeSrc,homeSrc+dieVal);
					if(canEnter(ownColor,homeSrc+dieVal)){
						if(tryMove(move)) break;
					}
				}
				homeSrc--;
			}
			if(homeSrc>=18) continue;
			
			// ....Bearing off with a larger die...
			homeSrc=25-dieVal;
			homeBlots:	
				while(homeSrc<24){
					if(checkerCount(homeSrc)>0&&pointColor(homeSrc)==ownColor){
						byte[] move=buildMove(homeSrc,26);
						if(tryMove(move))
							break homeBlots;
					}
					homeSrc++;
				}
		}
		return false;
	}
	
	/**
	 * Hits a white blot from any own checker one die behind it, with no pair check; nextMove uses
	 * it for points 0-6.
	 */
	private boolean tryHitFrom(int index){
		if(!isBlotOf(index,opponentColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int homeSrc=index-getDieValue(i);
			if(homeSrc>-1&&pointColor(homeSrc)==ownColor&&checkerCount(homeSrc)>0){
				byte[] move=buildMove(homeSrc,index);
				if(tryMove(move)){
					if(isHomeClear(ownColor)) while(tryEscape()){}
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Before the single-move fallback, one checker uses two dice, going from i to mid and then to
	 * far. mid must be below 23 and free of a white point, the source must not be a threatened
	 * pair, and far must be out of reach of white checkers above it.
	 */
	private boolean tryAdvanceSafely(){
		// First try one checker moving with two dice
		for(int i=0;i<24;i++){
			if(pointColor(i)!=ownColor) continue;
			for(int j=0;j<4;j++){
				if(getDieValue(j)==-1) continue;
				int mid=i+getDieValue(j);
				if(mid<23&&!isMadePoint(mid,opponentColor)){
					if (isBlockedPair(i,mid)) continue;
					for(int k=0;k<4;k++){
						if(k==j || getDieValue(k)==-1) continue;
						int far=mid+getDieValue(k);
						if(far<24&&!isMadePoint(far,opponentColor)&&!hasNearbyChecker(far,'W')){
							byte[] move1=buildMove(i,mid);
							byte[] move2=buildMove(mid,far);
							Track pos=copyPosition(position);

							if(tryRecordMove(pos,move1)){
								if(tryRecordMove(pos,move2)){
									moveCount-=2;
									tryRecordMove(position,move1);
									tryRecordMove(position,move2);
									if(isHomeClear(ownColor)) while(tryEscape()){}
									return true;
								}
								moveCount-=1;
							}
						}
					}
				}
			}
		}

		// Fallback: a single move
		for(int i=0;i<24;i++){
			if(pointColor(i)!=ownColor) continue;
			for(int k=0;k<4;k++){
				if(getDieValue(k)==-1) continue;
				int far=i+getDieValue(k);
				if(far<24&&!isMadePoint(far,opponentColor)&&!hasNearbyChecker(far,'W')&&!isBlockedPair(i,far)){
					byte[] move2=buildMove(i,far);
					if(tryRecordMove(position,move2)){
						if(isHomeClear(ownColor)) while(tryEscape()){}
						return true;
					}					
				}
			}
		}
		return false;
	}

	/**
	 * Unlike tryHitFrom, this skips a source that is a pair with white ahead.
	 */
	private boolean tryHitWithOne(int index){
		if(!isBlotOf(index,opponentColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int homeSrc=index-getDieValue(i);
			if((homeSrc>-1 || homeSrc==24)&&pointColor(homeSrc)==ownColor){
				if(isBlockedPair(homeSrc,index)) continue;
				byte[] move=buildMove(homeSrc,index);
				if(tryMove(move)){				
					if(isHomeClear(ownColor)) while(tryEscape()){}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hits with die i from index-die, then carries the same checker on with another die. The
	 * adjustment lifts 24 to 25 and anything higher by one, so the dest<25 test keeps only
	 * landings on points 0-23 that white does not hold.
	 */
	private boolean tryHitAndRun(int index){
		if(!isBlotOf(index,opponentColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int src=index-getDieValue(i);
			if((src>-1 || src==24)&&pointColor(src)==ownColor){
				for(int j=0;j<4;j++){
					if(j==i || getDieValue(j)==-1) continue;
					int dest=index+getDieValue(j);
					if(dest>24) dest++;
					else if(dest==24) dest=25;

					if(ownColor=='B'&&dest<25&&!isMadePoint(dest,opponentColor)){	
						byte[] move1=buildMove(src,index);
						byte[] move2=buildMove(index,dest);
						Track pos=copyPosition(position);
						if(tryRecordMove(pos,move1)){
							if(tryRecordMove(pos,move2)){
								moveCount-=2;
								tryRecordMove(position,move1);
								tryRecordMove(position,move2);
								if(isHomeClear(ownColor)) while(tryEscape()){}
								return true;
							}
							moveCount-=1;
						}
					}
				}
			}
		}
		return false;
	}

	// Make a point with two checkers taken from own made points (a die one short of the point starts from the bar)
	private boolean tryPairedPoint(int index){
		if(isMadePoint(index,ownColor) || isMadePoint(index,opponentColor)) return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int src1=index-getDieValue(i);
			// A die of index+1 is the bar-entry distance, so source -1 maps to bar index 24; the
			// bar counts only when it holds at least two checkers.
			if(src1==-1) src1=24;
			if(src1>-1 && isMadePoint(src1,ownColor)){
				for(int j=0;j<4;j++){
					if(j==i || getDieValue(j)==-1) continue;
					int src2=index-getDieValue(j);
					if(src2==-1) src2=24;
					if(src2>-1 && isMadePoint(src2,ownColor)
							&& (getDieValue(i)==getDieValue(j)&&checkerCount(src2)>1 || getDieValue(i)!=getDieValue(j))){
						byte[] move1=buildMove(src1,index);
						byte[] move2=buildMove(src2,index);
						Track pos=copyPosition(position);
						if(tryRecordMove(pos,move1)){
							if(tryRecordMove(pos,move2)){
								moveCount-=2;
								tryRecordMove(position,move1);
								tryRecordMove(position,move2);
								if(isHomeClear(ownColor)) while(tryEscape()){}
								return true;
							}
							moveCount-=1;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Scans from 17 upward and gives up at the first white-held point. For each i it tries to make
	 * points from i-6 up to a limit, with sources below i-6: e.g. i=17 tries 11 to 17 with sources
	 * under 11, and i=23 tries 17 to 21 with sources under 17.
	 */
	private boolean tryBlockade(){
		for(int i=17;i<24;i++){
			if(isMadePoint(i,opponentColor)) return false;
			int last=i-2;
			if(last==22) last++;
			if(last<21) last=i;
			for(int dest=i-6;dest<=last;dest++)
				if(tryMakePoint(dest,i-6))
					return true;
		}
		return false;
	}
		
	/**
	 * Brings one checker onto a point from 13 to 16. It skips the point if white holds it or the
	 * source is a threatened pair. It also skips it when a white checker sits on it or up to eight
	 * points above while white's bar is empty.
	 */
	private boolean tryMakeBarPoint(){
		for(int i=13;i<17;i++ ){
			for(int j=0;j<4;j++){
				if(getDieValue(j)==-1) continue;
				int src=i-getDieValue(j);
				if(src>-1 && pointColor(src)==ownColor){
					if(!isMadePoint(i,opponentColor)){
						if(isBlockedPair(src,i)) continue;
						if(hasNearbyChecker(i,'W')&& checkerCount(25)<=0) continue;
						if(tryMove(buildMove(src,i))){
							if(isHomeClear(ownColor)) while(tryEscape()){}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	// Advance a checker; in a pure race first prefer moves that cross into another quarter of the board
	private boolean tryAdvance(){
		if(isRaceOver()){
			for(int i=0;i<24;i++){
				for(int j=0;j<4;j++){
					if(pointColor(i)==ownColor&&checkerCount(i)>0&&getDieValue(j)!=-1){
						int dest=i+getDieValue(j);
						// dest/6 compares quarters: 10+3=13 crosses from quarter 1 to quarter 2,
						// so it is taken in this first pass. canEnter rejects 24 and 25, and
						// dest<24 removes bear-offs.
						if(dest/6!=i/6&&canEnter(ownColor,dest)&&dest<24&&tryMove(buildMove(i,dest))){
							if(isHomeClear(ownColor)) while(tryEscape()){}
							return true;
						}
					}
				}
			}
		}
		for(int i=0;i<24;i++){
			for(int j=0;j<4;j++){
				if(pointColor(i)==ownColor&&checkerCount(i)>0&&getDieValue(j)!=-1){
					int dest=i+getDieValue(j);
					if(canEnter(ownColor,dest)&&dest<24&&tryMove(buildMove(i,dest))){
						if(isHomeClear(ownColor)) while(tryEscape()){}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Takes a checker from an own made point two dice back: die j to dest, then die i onto the
	 * blot, tested on a copy first.
	 */
	private boolean tryHitWithTwo(int index){
		if(!isBlotOf(index,opponentColor)) return false;
		for(int i=0;i<4;i++ ){
			if(getDieValue(i)==-1) continue;
			int dest=index-getDieValue(i);
			if(dest>-1&&canEnter(ownColor,dest)){
				for(int j=0;j<4;j++){
					if(j==i || getDieValue(j)==-1) continue;
					int src=dest-getDieValue(j);
					if(src>-1&&isMadePoint(src,ownColor)){	
						byte[] move1=buildMove(src,dest);
						byte[] move2=buildMove(dest,index);
						Track pos=copyPosition(position);
						if(tryRecordMove(pos,move1)){
							if(tryRecordMove(pos,move2)){
								moveCount-=2;
								tryRecordMove(position,move1);
								tryRecordMove(position,move2);
								if(isHomeClear(ownColor)) while(tryEscape()){}
								return true;
							}
							moveCount-=1;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tries each die from bar index 24 onto point die-1 (e.g. die 4 enters on 3), skipping only
	 * points white holds with two or more. Each entry lets tryEscape run. Returns as soon as the
	 * bar is empty, true if anything entered.
	 */
	private boolean tryBarEntry(){
		boolean entered=false;
		if(checkerCount(24)<1)return false;
		for(int i=0;i<4;i++){
			if(getDieValue(i)==-1) continue;
			int dest=getDieValue(i)-1;
			if(isBlotOf(dest,opponentColor)||checkerCount(dest)==0||!isMadePoint(dest,opponentColor)){
				byte[] move=buildMove(24,dest);
				if(tryMove(move)){
					if(isHomeClear(ownColor)) while(tryEscape()){}
					entered=true;
				}
			}
			if(checkerCount(24)<1)return entered;
		}
		return entered;
	}

	/**
	 * With both bars empty, contact is over when no white checker sits at or above black's lowest
	 * checker, since black moves upward and white downward. With no black checker on 0-23, start
	 * reaches 24 and the result is true.
	 */
	private boolean isRaceOver(){
		if(checkerCount(24)>0||checkerCount(25)>0) return false;

		int start=0;
		while(start<24&&pointColor(start)!='B') start++;
		for(int i=start;i<24;i++)
			if(pointColor(i)=='W')
				return false;
		return true;
	}
	
	/**
	 * Level -1 play scans sources 0-25 and die slots 0-4 of the move table. It returns the first
	 * entry with a destination as a one-move array, or null when there is none.
	 */
	public byte[][] findFirstMove(byte[][] pos,Track dice){
		byte[][][] m=dice.getMoveTable();	
		byte[] move=new byte[4];
		for(byte i=0;i<26;i++){
			for(byte j=0;j<5;j++){
				byte toIndex=m[i][j][0];
				if(toIndex>-1){
					move[0]=(byte)1;
					move[1]=i;
					move[2]=toIndex;
					move[3]=j;
					return new byte[][]{move};
				}
			}
		}
		return null;
	}
	
	/**
	 * Each call returns one move. A stored plan is served while the next slot is non-null, and the
	 * flag drops when the last slot is handed out; a null slot sends the call back to planning.
	 * Planning copies dice, so the caller's cells are untouched, and loops the heuristic ladder
	 * until dice, legal moves or room run out or the game ends.
	 */
	public byte[][] nextMove(byte[][] pos,Track dice){
		if(level==(byte)(-1)) return findFirstMove(pos,dice);
		
		if(movesReady && moves[moveIndex]!=null){
			if(moveIndex+1>=moves.length)movesReady=false;
			return new byte[][]{moves[moveIndex++]};
		}
		position=copyPosition(dice);
		board=position.getCells();

		// Doubles allow four moves, otherwise two.
		maxMoves=isDoubleRoll()?(byte)4:(byte)2;
		moves=new byte[maxMoves][];
		moveCount=0;
		
		while(position.hasMove()&&!noDiceLeft()&&!isGameOver()&&moveCount<maxMoves){
			while(isHomeClear(ownColor) && tryEscape()){}

			if(checkerCount(24)>0)while(tryBarEntry()){};

			if(isRaceOver()){
				while(tryAdvance()){}
			}
			
			// White checkers on 0-6 are hit while possible; tryHitFrom itself ignores points that
			// are not blots.
			for(int i=0;i<7;i++)
				if(pointColor(i)==opponentColor) while(tryHitFrom(i)){}
			
			if(level>=2){
				for(int index=0;index<18;index++){
					if(isBlotOf(index,opponentColor)){
						if(!(tryMakePoint(index,23)||tryHitWithOne(index)||tryHitAndRun(index)))
							tryHitWithTwo(index);
					}
				}
			}
			if(level>=2){
				for(int i=0;i<24;i++)
					tryMakeAnyPoint(i);
			}
			
			if(level>=1){
				for(int dest=6;dest>0;dest--)
					tryPairedPoint(dest);
			}
			
			if(level>=2) tryBlockade();
			
			for(int i=0;i<6;i++){
				if(isBlotOf(i,ownColor)&&hasNearbyChecker(i,opponentColor))
					tryRunBlot(i);
			}
			
			if(level>=1){
				for(int i=23;i>=0;i--)
					tryCoverBlot(i);
			}
			if(level>=2)for(int i=23;i>=6;i--)
				if(isBlotOf(i,ownColor)&&hasNearbyChecker(i,opponentColor))
					tryRunBlot(i);

			// The values also match when both Route2 dice are used and read -1; then the inner
			// loops skip every die. Otherwise tryMakePoint runs for points 21 down to 0, with
			// sources below 18, once per ordered pair of dice.
			if(level>=1){
				if(getDieValue(0)==getDieValue(1)){
					for(int i=0;i<4;i++){
						if(getDieValue(i)==-1) continue;
						for(int j=0;j<4;j++){
							if(j==i || getDieValue(j)==-1) continue;
							for(int k=21;k>=0;k--)
								tryMakePoint(k,18);
						}
					}
				}
				if(level>=2) tryMakeBarPoint();
				trySplitPoint();
			}
			
			// The advance heuristics come last, so dice left by the earlier heuristics can still
			// be played.
			if(tryAdvanceSafely()){
			}
			if(tryAdvance()){
			}
		}
		// Serves the first move now; moveIndex 1 marks the next one.
		movesReady=true;
		moveIndex=0;
		return new byte[][]{moves[moveIndex++]};
	}
	/**
	 * params[0] must be a Byte; a null array leaves level as it was.
	 */
	public void setup(Object[] params){
		if(params!=null)
			level=((Byte)params[0]).byteValue();
	}
	/**
	 * Sums count times distance; e.g. two black checkers on 20 add 2*4=8, and a checker on a bar
	 * counts 25.
	 */
	public int pipCount(char color){
		int count=0;
		for(int i=0;i<26;i++)
			if(pointColor(i)==color)
				count+=checkerCount(i)*
				distanceToHome(color,i);
		return count;
	}

	public int distanceToHome(char color,int index){
		if(index>23)
			return 25;
		if(color=='B')
			return 24-index;
		else
			return index+1;
	}

	/**
	 * Checks the six points 18-23 for black, or 0-5 for white, each holding at least two checkers,
	 * counted regardless of colour.
	 */
	public boolean isPrimed(char color){
		int start=(color=='B')?18:0;
		for(int i=start;i<start+6;i++)
			if(checkerCount(i)<2)
				return false;
		return true;
	}


	/**
	 * Never offers at level 0, at level 1 once counter reaches 16, or with 100 or more black pips.
	 * The free counts are 15 minus the values at indices 26 and 27. relativePipCount is white's
	 * pip excess as a percentage of black's: white 110 and black 95 give 11000/95=115, so 15.
	 * Below 16, a primed black home with white on its bar also triggers an offer, as does a clear
	 * black home with playerFree below opponentFree.
	 */
	public boolean offersDouble(byte[][] pos,int counter){
		board=pos;	
		if(level==0)return false;
		if(level==1&&counter>=16){
			return false;
		}
		if(pipCount('B')>=100)return false;
		int playerFree=15-pos[26][0];
		int opponentFree=15-pos[27][0];
		int relativePipCount=(pipCount('W')*100/pipCount('B'))-100;
		if(counter<16 ) return 
			(playerFree<opponentFree&&isHomeClear('B')&&isHomeClear('W')
					&&(relativePipCount>12))||
					(checkerCount(25)>=1 &&
					isPrimed('B')
					)||(
							(isHomeClear('B'))&&
							playerFree<opponentFree)
							;
		return	
		(playerFree<opponentFree&&isHomeClear('B')&&isHomeClear('W')
				&&(relativePipCount>12));

	}

	/**
	 * Level 0 always accepts; level 1 from counter 16 answers as level 2 and then restores the
	 * level. Otherwise it refuses when black trails by over 12 percent with both homes clear. With
	 * at most 100 black pips it accepts on any of the four listed conditions, and above that it
	 * always accepts.
	 */
	public boolean accepts(byte[][] pos,int counter){
		if( level==0)return true;
		if(level==1&&counter>=16){
			level=2;
			boolean value=accepts(pos,counter);	
			level=1;
			return value;
		}
		board=pos;
		int playerFree=15-pos[26][0];
		int opponentFree=15-pos[27][0];
		int relativePipCount=(pipCount('B')*100/pipCount('W'))-100;
		boolean value=(
				(relativePipCount>12)
				&&isHomeClear('W')&&isHomeClear('B'))?false:(
				(pipCount('B')<=100)?(
					(pipCount('B')<pipCount('W'))||
					(!isHomeClear('W')&&isHomeClear('B'))||
					(pointColor(25)=='W'&&isPrimed('B'))||
					(isHomeClear('B')&&playerFree<opponentFree)
				):true);
		return value;
	}
	
	/**
	 * Builds a text diagram. The top row shows points 23-18, white bar 25, then 17-12, and the
	 * bottom row shows 0-5, black bar 24, then 6-11. Each cell is the count followed by the colour
	 * letter.
	 */
	public String toString(){
		String str="| 23| 22| 21| 20| 19| 18| 25| 17|"+
		" 16| 15| 14| 13| 12|\n";
		String str2="-----------------------------------------------------\n";
		String str3="| 00| 01| 02| 03| 04| 05| 24| 06| 07| 08| 09| 10| 11|\n";
		String str1="";
		for(int i=23;i>17;i--){
			str1+=" "+board[i][0]+""+pointColor(i)+"|";
		}
		str1+=" "+board[25][0]+" "+pointColor(25)+"|";
		for(int i=17;i>11;i--){
			str1+=" "+board[i][0]+""+pointColor(i)+"|";
		}
		str1+="\n";
		String str4="";
		for(int i=0;i<6;i++){
			str4+=" "+board[i][0]+""+pointColor(i)+"|";
		}
		str4+=" "+board[24][0]+" "+pointColor(24)+"|";
		for(int i=6;i<12;i++){
			str4+=" "+board[i][0]+""+pointColor(i)+"|";
		}
		str4+="\n";
		return (str+str1+str2+str4+str3);
	}

}
