/*
 * A tile-based dungeon game keeps its state here in flat arrays: a 92-byte playerData block holds
 * the player's map position, equipped items, inventory slots and packed 32-bit stats, and parallel
 * 30-entry arrays hold per-monster values indexed by the id stored in the monster grids.
 * movePlayer turns a key code into either a step or a melee attack on monsters at that step's
 * target cell, and moveMonster steps one monster toward the player and resolves its attack.
 * rollDrop picks a weighted item id, useSlot applies the selected inventory item, and queueEffect
 * appends pending effects. The stat and progress methods copy state into byte arrays and store
 * them in gameData as record 2 (playerData) and record 1 (dialogFlags).
 */
import com.nokia.mid.ui.FullCanvas;

public class MainCanvas extends FullCanvas implements Runnable{
	
	private boolean paused = false;//暂停游戏
	private int viewWidth = 8;
	private int viewHeight = 9;
	/**
	 * Player's cell inside the view grids; a view index equals an absolute map index minus (player
	 * position minus cursor).
	 */
	private int cursorX = 3;
	private int cursorY = 4;	
	Midlet midlet; //在 MainCanvas 中定义成员变量
	private byte selectedSlot; //道具位置
	private boolean needsRedraw = false;//重绘
	private boolean fadingIn = false;//渐显
	protected boolean loading = false;//加载
	private int animTick;//动画帧
	/**
	 * Per-monster arrays share one index, the monster id held in monsterMap and
	 * absoluteMonsterGrid, where -1 marks an empty cell; enemyX is read as a bit set of behaviour
	 * flags (1, 2, 4, 8, 16, 32, 64).
	 */
	private int[] enemyX = new int[30];
	private byte[] cellCol = new byte[30];
	private byte[] cellRow = new byte[30];
	private int[] enemyMaxHp = new int[30];
	private int[] enemyAtk = new int[30];//攻击力
	private int[] defence = new int[30];//防御
	private int[] enemyExp = new int[30];
	private int[] enemyGold = new int[30];
	private int[] enemyType = new int[30];
	/**
	 * Behaviour code set by moveMonster: 3 starts a one-step retreat, 5 marks that the retreat was
	 * taken, 4 makes its hits 1.5 times stronger.
	 */
	private byte[] dead = new byte[30];
	private int[] monsterTimer = new int[30];//计时
	/**
	 * Together with itemCount, burnTimer and itemPrice this forms a four-deep history of damage
	 * dealt to each monster, shifted before every player attack; -1 records a miss.
	 */
	private int[] monsterDamageLatest = new int[30];
	private int[] itemCount = new int[30];
	private int[] burnTimer = new int[30];
	private int[] itemPrice = new int[30];
	/**
	 * Parallel effect queue filled by queueEffect; doorState is the number of used entries.
	 */
	private byte[] pairKeys = new byte[30];
	private byte[] pairValues = new byte[30];
	private byte[] itemLevels = new byte[30];
	private short[] partyMp = new short[30];
	private byte[] itemKinds = new byte[30];
	private byte doorState;
	public static boolean debug = false;
	private byte[][] distanceMap;
	/**
	 * baseGrid and monsterMap are view-relative, while mapGrid and absoluteMonsterGrid are indexed
	 * by absolute map row and column (20 by 24).
	 */
	private byte[][] baseGrid;//地面
	private byte[][] monsterMap;//怪物在地图上的分布
	private byte[][] mapGrid = new byte[20][24];
	private byte[][] absoluteMonsterGrid = new byte[20][24];//地图上的怪物
	private byte state = 0x44;//当前状态
	private String message;
	private int dialogPortrait;
	private byte actionState;
	private boolean needsSave = false;
	private boolean critical = false;//暴击
	private int playTime = 0;//游戏时间
	private int animFrame;//动画帧
	private int fightTimer;
	private int stunTimer;
	private int ticks;
	private int lastSeed;
	/**
	 * Only entries 16 to 22 are persisted, packed into playerData bytes 64 to 91 by writeStat;
	 * entry 19 is reduced by monster hits and 18 caps it.
	 */
	private int[] stats = new int[23];
	/**
	 * Layout seen here: bytes 2 and 3 are map X and Y, 12 to 23 hold four equipped items of three
	 * bytes each, 24 to 59 hold twelve inventory slots of three bytes, 60 to 63 are written by
	 * item 37, 64 to 91 hold packed stats.
	 */
	private byte[] playerData = new byte[92];//角色属性数组
	/**
	 * Saved as record 1; bytes 0 and 1 keep volume and frame delay, bytes 2 to 4 give playTime.
	 */
	private byte[] dialogFlags = new byte[92];//设置的数组
	private int armor;
	private int maxMp;
	private byte idleTimer;
	byte attackBonus;//攻击加成
	byte bonus;//恢复加成
	byte agilityBonus;//闪避加成
	byte intelligenceBonus;
	/**
	 * These tables are indexed by item id; for combat the id comes from playerData[12], the first
	 * equipped item.
	 */
	private static byte[] baseDefenseTable = {0,0,0,0,0,3,4,3,3,4,5,5,4,6,7,7,8,10,9,11,12, 1,2,3,5,7,10, 12, 15,1,2,3,5};
	private static byte[] bonusTable = {0,0,0,0,0,1,1,2,3,3,3,4,6,5,5,7,8,8,10,11,14,0,1,2, 2,3,4,  4,  5, 1,2,3,5};
	private static byte[] elementTable = {0,0,0,0,0,0,0,0,8,3,1,4,8,2,5,4,0,6,2,1,7, 0,0,0, 0,0,0,  0,  0, 0,0,0,0};
	private static byte[] categoryTable = {8,0,7,7,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1, 2,2,2, 2,2,2,  2,  2, 3,3,3,3,4,4,4,4,5,6, 6, 7, 7};
	private int[] flags = new int[54];
	private int frameDelay = 1;//控制刷新率
	private RecordStorage gameData = new RecordStorage("Feanor2");
	boolean mapChanged = false;
	
	
    /**
     * Targets come from playerData[2] and [3], but blocking and monster lookups use the view grids
     * around the cursor, so both must describe the same position.
     */
    private void movePlayer(int direction){
		int newX = playerData[2];//X地图
		int newY = playerData[3];//Y地图
		int moved = 1;
		int dx = 0;
		int dy = 0;
		int col = 0;
		int row= 0;
		// Each direction is matched by two key codes; an unmatched code leaves dx and dy at zero.
		if((direction == -3 )||(direction == (52) ))//移动
		{//'4'
			newX--;
			dx= -1;
		}
		if((direction ==  -4 )|| (direction ==  54))
		{//'6'
			newX++;
			dx= 1;
		}
		if((direction ==  -1 )||(direction == (50) ))
		{//'2'
			newY--;
			dy= -1;
		}
		if((direction ==  -2 )|| (direction ==  56)){
			newY++;
			dy= 1;
		}
		if(inMap(newX,newY))//判断是否在地图内
		{ 
			// Terrain values of 11 or more block the step.
			if(baseGrid[cursorY + dy][cursorX + dx] >= 11) {
			    moved = 0;//被阻挡
			} else {
				int repeat= 0;//已重复
				do
				{
					int meleeSteps= 0;
					int rangeSteps= 0;
					byte cell;
					// Only a living monster, enemyExp above zero, is attacked; an attack also
					// cancels the step.
					if((cell= monsterMap[cursorY + dy][cursorX+ dx]) >= 0 && enemyExp[cell] > 0)
					{
						// Element of the first equipped item picks extra targets: 2 also strikes
						// both side cells, 1 also strikes the cell two ahead, 8 may freeze an
						// enemy whose enemyMaxHp is below 20 by setting its timer.
						if(elementTable[playerData[12]]==2) {
							meleeSteps = 3;
				        } else if(elementTable[playerData[12]]==1) {
				        	rangeSteps = 2;
				        } else if(elementTable[playerData[12]]==8) {
				            if(enemyMaxHp[cell] < 20) {
				            	if(randomInt(10000)<playerData[5]*5)
				            	{
				            		monsterTimer[cell] = playerData[8];//持续时间
				            	}
				            	
				            }
				        }
				        do
				        {
				        	if(enemyExp[cell] > 0)
				        	{
				        		if(animFrame != 2){
				        			animFrame = 2;
				        			animTick = 1;
				        		}
				        		// Critical chance per mille: with strength 20 and playerData[14] =
				        		// 1 it is 30 + 2*10 + 70 = 120, a 12% chance.
				        		critical = randomInt(1000) < ((playerData[4]+attackBonus >= 18 ? 30+(playerData[4]+attackBonus-18)*(10): 0) + playerData[14]*70);//单体暴击 
				        		int damage = 0;
				        		// Example: playerData[9] two above enemyMaxHp and an agility sum
				        		// of 6 gives 400 + 80 + 60 = 540, plus 70 per point of
				        		// playerData[14].
				        		int hitChance =(400+(playerData[9]-enemyMaxHp[cell])*40)+((playerData[5]+agilityBonus+playerData[13])*10+playerData[14]*70);
				        		if(randomInt(1000) < hitChance)
				        		{
				        			// Example: a roll of 4 with strength 13 and agility 10 gives 4
				        			// * 15 * 15 / 225 = 4, doubled on a critical.
				        			damage = Math.max(sumRolls(bonusTable[playerData[12]],baseDefenseTable[playerData[12]] + playerData[13]),1) * (playerData[4]+attackBonus+2) * (playerData[5]+agilityBonus+5) * (critical? 2:1) / 225; 
				        		
				        			if(playerData[4]+attackBonus >= 20)//大力
				        			{
				        				damage = 13*damage/10;
				        			}
				        			// Element 3 deals 1.5 times damage to monsters carrying flag
				        			// 16.
				        			if(elementTable[playerData[12]] == 3 && (enemyX[cell]&16)!= 0)
				        			{
				        				damage = damage * 3/2;
				        			}
				        		}
				        		// Shift the damage history one place before recording this hit.
				        		itemPrice[cell] = burnTimer[cell];
				        		burnTimer[cell] = itemCount[cell];
				        		itemCount[cell] = monsterDamageLatest[cell];
				        		if(damage > 0)
				        		{
				        			// Damage is capped at 1999 before it is recorded and applied.
				        			if(damage > 1999){
				        				damage = 1999;
				        			} 
				        			monsterDamageLatest[cell] = damage;
				        			if(needsSave){
				        				playSound(1);
				        			}else{
				        				playSound(1);
				        			}
				        			damageEntity(cell, damage);
				        		} else {
				        			playSound(3);
					        		monsterDamageLatest[cell] = -1;
				        			critical = false;
				        		}
				        		// Any attack, hit or miss, keeps the player in place.
				        		moved = 0;
				        	}
				        	// Without extra targets both counters go below zero here and the loop
				        	// ends after one hit.
				        	meleeSteps--;
				        	rangeSteps--;
				        	// Side cells are taken next to the player, not next to the target; an
				        	// empty cell skips straight to the other side in the same pass.
				        	if(meleeSteps == 2){
				        		if(dx != 0) {
				        			col = cursorX;
				        			row = cursorY + 1;
				                }
				        		if(dy != 0) {
				        			col = cursorX + 1;
				        			row = cursorY;
				                }
				        		if((cell= monsterMap[row][col]) < 0){
				        			meleeSteps--;
				        		}
				        	}
				        	if(meleeSteps == 1){
				        		if(dx != 0){
				        			col = cursorX;
				        			row = cursorY - 1;
				        		}
				        		if(dy != 0){
				        			col = cursorX - 1;
				        			row = cursorY;
				        		}
				        		if((cell= monsterMap[row][col]) < 0){
				        			meleeSteps--;
				        		}
				        	}
				        	// The range case looks at the cell two steps along the move direction.
				        	if(rangeSteps == 1){
				        		if(dx != 0){
				        			col = cursorX + 2 * dx;
				        			row = cursorY;
				        		}
				        		if(dy != 0){
				        			col = cursorX;
				        			row = cursorY + 2 * dy;
				        		}
				        		if((cell= monsterMap[row][col]) < 0){
				        			rangeSteps--;
				        		}
				        	}
				        } while(meleeSteps > 0 || rangeSteps > 0);				            				        	
					}
				} while(needsSave &&++repeat < 2);
			}
			// Position is written back only when nothing blocked or was attacked.
			if(moved != 0){
				playerData[2] = (byte)newX;//坐标
				playerData[3] = (byte)newY;//坐标
			}
			// Regeneration is tied to idleTimer and heals a fifth of the recovery stat plus bonus.
			if(idleTimer % 5 == 4)
			{
				healHp((playerData[6] + bonus) / 5);//生命值恢复
			}			
		}
	}
    /**
     * Steps one monster toward the player, resolves its attack when it reaches the player's cell
     * and keeps both grids in sync on a move.
     */
    private void moveMonster(byte monster){
		int steps = 1;
		int stepSize = 1;
		// Monsters with enemyType above this agility-based threshold move twice unless
		// playerData[15] is 27; those below it may stay still.
		int threshold= (playerData[5] + agilityBonus - 4) / 3;
		int wander = 0;
		if(enemyType[monster] > threshold && playerData[15] != 27){
			steps = 2;
        } else if(enemyType[monster] < threshold){
            wander = 1;
        }
		// Flag 64 regenerates enemyExp by a fiftieth of enemyGold per call, capped at enemyGold.
		if((enemyX[monster] & 64) != 0){
			enemyExp[monster] = Math.min(enemyExp[monster] + enemyGold[monster] / 50, enemyGold[monster]);
		}
		if(enemyExp[monster] > 0)
		{
			// Low-health rules below a fifth of enemyGold: flag 2 starts a retreat, flag 4
			// reverses movement, flag 8 sets the stronger-hit state 4.
			if(enemyExp[monster] < enemyGold[monster] / 5)
			{
				if(((enemyX[monster]&2)!= 0) && monsterTimer[monster] <= 0)
				{
					dead[monster] = 3;
					monsterTimer[monster] = 2;
				} else if(((enemyX[monster]&4)!= 0)){
					stepSize = -1;//反向移动
				} else if(((enemyX[monster]&8)!= 0)) {
					dead[monster] = 4;
				}
			}
			// A positive timer freezes the monster and counts down one per call.
			if(monsterTimer[monster] > 0)
			{
				steps = 0;
				monsterTimer[monster]--;
			}
			// A fresh retreat overrides the freeze: flag 2 sets the timer to 2, the freeze lowers
			// it to 1, then this forces one reversed step.
			if(dead[monster]== 3)
			{
				steps = 1;
				stepSize = -1;
				dead[monster] = 5;
			}
		} else {
			steps = 0;
		}//if
		for(int stepIndex= 0;stepIndex< steps; stepIndex++)
		{
			byte playerX = playerData[2];
			byte playerY = playerData[3];
			int x = cellCol[monster];
			int y = cellRow[monster];
			int startX= x;
            int startY= y;
            int move= 1;
            if(wander != 0){
            	// Wanderers skip moving with chance (threshold - enemyType) * 10 percent, so a gap
            	// of 3 gives 30%.
            	if(move != 0 && (randomInt(100) < (threshold - enemyType[monster]) * 10)){
            		move = 0;
            	}
            }
            if(move != 0){
            	int diff;//和玩家距离
            	// Ties in distance are broken at random toward the horizontal axis.
            	if((diff = Math.abs(x - playerData[2]) - Math.abs(y - playerData[3])) == 0){
            		if(randomInt(100) < 50){
            			diff = 1;
            		}
            	}
            	// Move along the farther axis first, then the other axis, then a random
            	// perpendicular step that isWalkable accepts.
            	if(diff > 0)
            	{
            		if((x > playerX) && isWalkable(y, x - stepSize, monster)){
						x -= stepSize;
            		}else{
            			if(x < playerX && isWalkable(y, x + stepSize, monster)){
    						x += stepSize;
            			} else if((y > playerY) && isWalkable(y - stepSize, x, monster)){
    						y -= stepSize;
            			} else if(y < playerY && isWalkable(y + stepSize, x, monster)){
    						y += stepSize;
            			} else if(randomInt(100) < 50) {
            				if(isWalkable(y - stepSize, x, monster)) {
        						y -= stepSize;
            				} else {
            					if(isWalkable(y + stepSize, x, monster)) {
        							y += stepSize;
            					}
            				}
            			} else {
            				if(isWalkable(y + stepSize, x, monster)){
        						y += stepSize;
            				} else {
            					if(isWalkable(y - stepSize, x, monster)) {
        							y -= stepSize;
            					}
            				}
            			}//if
            		}
            	} else {
            		if(y > playerY && isWalkable(y - stepSize, x, monster)){
    					y -= stepSize;
            		} else if(y < playerY && isWalkable(y + stepSize, x, monster)) {
    					y += stepSize;
            		} else if(x > playerX && isWalkable(y, x - stepSize, monster)) {
    					x -= stepSize;
            		} else if(x < playerX && isWalkable(y, x + stepSize, monster)){
    					x += stepSize;
            		} else if(randomInt(100) < 50) {
            			if(isWalkable(y, x - stepSize, monster)){
    						x -= stepSize;
            			} else{
            				if(isWalkable(y, x + stepSize, monster)){
	    						x += stepSize;
            				}
            			}
            		} else{
            			if(isWalkable(y, x + stepSize, monster)){
    						x += stepSize;
            			} else{
            				if(isWalkable(y, x - stepSize, monster)) {
    							x -= stepSize;
            				}
            			}
            		}//if
            	}//if
            	// Reaching the player's cell counts as an attack; the monster's stored position is
            	// not changed.
            	if(x == playerX && y == playerY)
            	{
            		// Attacking turns flag 32 into flag 2.
            		if(((enemyX[monster]&32) != 0)){
            			enemyX[monster] = enemyX[monster] - 32 + 2;
            		}
            		int damage= 0;
            		// Example: equal levels, defence 5, armor 3, playerData[8] 2 gives 900 - (15 +
            		// 6 + 6) * 10 = 630, a 63% hit chance.
            		int hitChance = 900 + (enemyMaxHp[monster] - playerData[9])*50 - ((3 * (playerData[7] + intelligenceBonus) + (armor << 1) + playerData[8] * 3) *10);
            		// Shift the four-deep history of hits taken before storing this one in
            		// fightTimer.
            		lastSeed = ticks;
					ticks = stunTimer;
					stunTimer = fightTimer;
            		// The chance is floored at enemyMaxHp - armor.
            		if(hitChance < (enemyMaxHp[monster] - armor))
            		{
            			hitChance = enemyMaxHp[monster] - armor;
            		}
            		if(randomInt(1000) < hitChance)
            		{
            			// Each armor point removes 2.5% of the rolled damage; the result is at
            			// least randomInt(3).
            			damage = Math.max(Math.max(sumRolls(enemyAtk[monster],defence[monster]),1)*(1000-25*armor)/1000,randomInt(3));
            			if(dead[monster]==4)
            			{
            				damage = (damage*3)/2;
            			}
            			// playerData[15] equal to 28 keeps 80% of the damage.
            			if(playerData[15] == 28)
            			{
            				damage = (damage << 3) / 10;
            			}
            			fightTimer = damage;
            		} else {
            			fightTimer = -1;
            		}
            		stats[19] = stats[19] - damage;
            	} else{
            		// Monsters with flag 32 never move, and in the top-left area they move only
            		// when playerData[1] is non-zero.
            		if((x >= 6 || y >= 5 || playerData[1] != 0) && ((enemyX[monster] & 32) ==0))
            		{
            			// Convert the absolute target into view coordinates before reading view
            			// grids.
            			byte terrain = baseGrid[y - (playerData[3] - cursorY)][x - (playerData[2] - cursorX)];
            			byte occupant= monsterMap[y - (playerData[3] - cursorY)][x - (playerData[2] - cursorX)];
            			// Free means terrain below 11 and no living occupant; flag 1 skips the
            			// whole test.
            			if((terrain < 11)&&(occupant < 0 || ((occupant >= 0) && (enemyExp[occupant] <= 0)))||((enemyX[monster]&1) != 0)) {//碰撞检测
            				cellCol[monster] = (byte)x;
            				cellRow[monster] = (byte)y;
            				// Both grids are cleared at the old cell and set at the new one so
            				// view and map stay consistent.
            				absoluteMonsterGrid[startY][startX] = -1;
            				monsterMap[startY - (playerData[3] - cursorY)][startX - (playerData[2]  - cursorX)] = -1;
            				absoluteMonsterGrid[y][x] = monster;
            				monsterMap[y - (playerData[3] - cursorY)][x - (playerData[2] - cursorX)] = (byte)monster;
            			}        			
            		} 
            	}// if
            } //if
		} //if
    }
    //按权重随机抽取掉落物品
    private byte rollDrop(int mode){
    	// Weights are indexed by item id minus one; -1 marks ids that return the fallback.
    	int[] baseWeights= {0,500,50,100,2000,1000,700,500,400,300,280,120,160,110,60,20,5,-1,-1, -1, 1000, 600,  220, 160,  80,  20,    5,  -1, 600,   100,     5,                    -1,       -1,       -1, -1,   -1,  500,      -1,  -1, 1000, 500};
    	int[] dropIds = {1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,21,22,23,24,25,29,30,33,34, 35, 36,  37, 38, 39, 40,  41,  13,   14,    15,    16,    17,    26, 27, 31, 32, 18, 19, 20, 28};
    	int roll;
    	// Mode 0 scans entries 0 to limit with a 0..99999 roll; other modes scan entries 4 to 19
    	// with a 0..9419 roll.
    	if(mode == 0) {
    		roll = randomInt(100000);
        } else {
        	roll = randomInt(9420);
        }
    	int limit;
    	// Higher playerData[9] unlocks more entries: below 13 the first 28, below 26 the first 37,
    	// otherwise all 41.
    	if(playerData[9] < 13) {
    		limit = 28;
        } else if(playerData[9] < 26) {
        	limit = 37;
        } else {
        	limit = 41;
        }
    	for(int idx = mode == 0? 0: 4;idx< (mode == 0? limit: 20); idx++){
    		// The hit test lowers each weight by (30 - playerData[9]) * 3 while the roll later
    		// loses the full weight. Example for mode 1 at 30: a roll under 2000 returns 5, one in
    		// 2000..2999 returns 6.
    		if(roll < baseWeights[dropIds[idx]-1] - (30 -playerData[9]) * 3){
    			byte drop;
    			if(baseWeights[dropIds[idx]-1] == -1) {
    				drop = mode == 0? (byte)0: (byte)5;
                } else {
                	drop = (byte)dropIds[idx];
                }
    			return drop;
    		}
    		// Fallback entries do not consume any of the roll.
    		if(baseWeights[dropIds[idx]-1] != -1) {
    			roll = roll - baseWeights[dropIds[idx]-1];
            }
    	}
    	// A roll past all entries gives 0 in mode 0 and 5 otherwise.
    	if(mode == 0) {
    		return 0;
        }
    	return 5;
    }

	/**
	 * Rebuilds a big-endian int from the four bytes at index * 4.
	 */
	private int readStat(int index){
		return (playerData[0 + (index << 2)] & 255) << 24 | (playerData[1 + (index << 2)] & 255) << 16 | (playerData[2 + (index << 2)] & 255) << 8 | playerData[3 + (index << 2)] & 255;
	}
	
	/**
	 * Reads record 2 into playerData and unpacks stats 16 to 22; a missing record still returns
	 * true with stats unchanged, only an exception returns false.
	 */
	private boolean loadStats(){
		loading = true;
	    try{
	    	if(gameData.loadBytes(playerData, 2)){
	    		stats[16] = readStat(16);
	    		stats[17] = readStat(17);
	    		stats[18] = readStat(18);//最大hp
	    		stats[19] = readStat(19);//hp
	    		stats[20] = readStat(20);
	    		stats[21] = readStat(21);
	    		stats[22] = readStat(22);
	    	}
	    	return true;
	    } catch(Exception e){
	    	return false;
	    }
	}
	
    /**
     * Stores value big-endian at bytes index * 4 to index * 4 + 3, the inverse of readStat.
     */
    private void writeStat(int value, int index){
      playerData[0 + (index << 2)] = (byte)((value >>24) & 255);
      playerData[1 + (index <<2)] = (byte)((value >> 16) & 255);
      playerData[2+(index << 2)] = (byte)((value >>8) & 255);
      playerData[3+ (index << 2)] = (byte)((value >> 0) & 255);
    }
    
    protected boolean saveStats(){
      writeStat(stats[16], 16);
      writeStat(stats[17], 17);
      writeStat(stats[18], 18);
      writeStat(stats[19], 19);
      writeStat(stats[20], 20);
      writeStat(stats[21], 21);
      writeStat(stats[22], 22);

      // A living player sets bit 32 of playerData[10] before the record is written.
      if(stats[19] > 0) {
        playerData[10] = (byte)(playerData[10] | 32);
      }
      gameData.saveBytes(playerData, 2);//保存角色的属性
      
      return true;
    }
	/**
	 * Stores volume and frame delay at the head of dialogFlags, then writes record 1.
	 */
	private boolean saveProgress(){
    	dialogFlags[0] = (byte)getVolume();//声音
    	dialogFlags[1] = (byte)frameDelay;//刷新率
    	gameData.saveBytes(dialogFlags, 1);
    	return true;
	}

    private boolean loadProgress(){
    	if(gameData.loadBytes(dialogFlags, 1)){
    		setVolume((int)dialogFlags[0]);
    		frameDelay = dialogFlags[1];
    		// Three bytes form playTime in base 100: 1, 2, 3 give 10203.
    		playTime = dialogFlags[2] * 10000 + dialogFlags[3] * 100 + dialogFlags[4];
    	}
		return true;
    }
    
    /**
     * Draws random cells until mapGrid is below 11, so the map needs at least one such cell or the
     * loop does not end.
     */
    private void placePlayer(){
    	byte x;
    	byte y;
    	do {
    		x = (byte)randomInt(24);
    		y = (byte)randomInt(20);
    	} while (mapGrid[y][x] >= 11); 
    	playerData[2] = x;
    	playerData[3] = y;
    	clearView();
    	resetPlayerState();
    	actionState = 1;
    	needsRedraw = true;
    }
    
    /**
     * Damages every monster visible in the view that lacks flag 1.
     */
    private void spawnMonsters(int level){
    	int factor;
        fadingIn = true;//渐现
    	for(byte row= 0; row < viewHeight; row++){
    		for(byte col= 0; col < viewWidth; col++){
    			int absRow = row + playerData[3] - cursorY;
    			byte occupant;
    			if(inMap(col + playerData[2] - cursorX, absRow) && ((occupant = monsterMap[row][col]) >= 0) && (enemyX[occupant]&1) == 0) {
    				factor = level + 1;
    				// Damage is randomInt(playerData[8] * 10 * (level + 1)) + 10: level 0 with
    				// playerData[8] = 3 gives 10 to 39.
    				factor = playerData[8] * 10 * factor;
    				factor = randomInt(factor) + 10;
    				monsterDamageLatest[occupant] = factor;
                    damageEntity(occupant, factor);
    			}
    		}
    	}
        mapChanged = true;
    }
	/**
	 * Applies the item in selectedSlot, then recalculates and saves stats.
	 */
	private void useSlot(){
    	int target= 100;
    	int freeSlot= -1;
    	byte type = playerData[24 + selectedSlot * 3];//物品
	    byte variant = playerData[26 + selectedSlot * 3];//效果
		int[] costs = {10000,4000,1000,100,40,10,3};
    	// Ids 5 to 36 are equipment: categoryTable 1 to 4 selects an equip position and the item
    	// is swapped with the slot.
    	if(type >= 5 && type < 37) {
    		// With a negative selectedSlot the first empty inventory slot is used instead.
    		if(selectedSlot < 0) {
    			for(int i2 = 0; i2 < 12; i2++){
    				if(playerData[24 + i2 * 3] <= 0) {
    					freeSlot = i2;
    					break;
                    }
    			}
                if(freeSlot == -1) {
                	message="金币不够了";
                }
    		}
    		
    		if(categoryTable[type] == 1) {
    			target = 0;
            } else if(categoryTable[type] == 2) {
            	target = 1;
            } else if(categoryTable[type] == 3) {
            	target = 2;
            } else if(categoryTable[type] == 4) {
            	target = 3;
            }
    		if(freeSlot >= 0){
    			selectedSlot = (byte)freeSlot;
    		}
    		byte oldId = playerData[12 + target * 3];//临时物品信息
    		byte oldVariant = playerData[13 + target * 3];
    		byte oldExtra = playerData[14 + target * 3];
    		playerData[12 + target * 3] = playerData[24 + selectedSlot * 3];
    		playerData[13 + target * 3] = playerData[25 + selectedSlot * 3];
    		playerData[14 + target * 3] = playerData[26 + selectedSlot * 3];
    		playerData[24 + selectedSlot * 3] = oldId;
    		playerData[25 + selectedSlot * 3] = oldVariant;
    		playerData[26 + selectedSlot * 3] = oldExtra;
        } else {
        	int slot;		
        	// Item 4 heals with variant 0; otherwise it adds energy and fills HP, raising max HP
        	// by one when already full.
        	if(type == 4) {
        		if(variant == 0) {
        			healHp(randomInt(10) + 5 * (playerData[1] + 1));
        		} else {
                    addEnergy(100);
                    if(stats[18]==stats[19]){
                    	stats[18]++;
                    }
                    stats[19] = stats[18];
                }
        	} else if(type != 2 && type != 3){
        		if(type == 37) {
        			maxMp = 50;
        			playerData[60] = (byte)randomInt(3);
        			playerData[61] = 0;
        			playerData[11] = 0;
        			stats[16] = 0;
        			int roll;
        			// Byte 62 becomes 4 with chance 17 in 1000, 5 with 3 in 1000, else 0 to 3.
        			if((roll = randomInt(1000) ) < 17){
        				playerData[62] = 4;
        			} else if(roll < 20){
        				playerData[62] = 5;
        			} else{
        				playerData[62] = (byte)randomInt(4);
        			}
                    // Costs fall, so the loop keeps the last tier whose cost exceeds the roll:
                    // roll2 = 50 passes 10000, 4000, 1000 and 100 but not 40, giving 4.
                    int roll2 = randomInt(10000);
                    byte tier= 0;
                    do {
                    	if(roll2 < costs[tier]) {
                    		playerData[63] =  (byte)(tier + 1);
                    	}
                    }while(++tier < 7);
        		} else if(type == 40){
                	if(variant == 1) {
                		stats[19] = stats[18];//加满血
                	}
                	placePlayer();	        			
        		} else if(type == 41){
        			spawnMonsters(variant);
        		}
        	} else {
        		// Type 3 upgrades item 2 or 3, preferring one that is present; type 2 upgrades the
        		// first equipped item, whose level is at byte 13.
        		if(type == 3) {
        			if((byte)randomInt(2) == 0) {
        				slot = playerData[15] > 0? 16: 19;
        			} else {
        				slot = playerData[18] > 0? 19: 16;
        			}
        		} else {
        			slot = 13;
        		}//if
        		byte level = playerData[slot];
        		if(playerData[slot - 1] <= 0){
					message = "注释消失";
        		} else if(randomInt(1000) < Math.max(1000 - (level - 5 >= 0? 1: 0) * (800 + (level - 5) * 50), playerData[8])) {
        			addEnergy(100);
                    playerData[slot] = (byte)(playerData[slot] + 1);
        	       	if(variant == 1){ 
        	       		addEnergy(500);
        	       		playerData[slot] = (byte)(playerData[slot] + randomInt(2));
        	       		if(randomInt(1000) < 3) playerData[slot] = (byte)(playerData[slot] + 1);
        	       	}
        	       	message="+" + playerData[slot] + itemNames[playerData[slot - 1]];
        		} else if(randomInt(500) < playerData[8]){
        			message = "装备";
        		} else {
        			playerData[slot - 1] = 0;
        			playerData[slot] = 0;
        			playerData[slot + 1] = 0;
					message = "装备将要消失";
                }//if
        	}
        	if(categoryTable[type] == 7)
        	{
        		animFrame = 12;//动画
        		animTick = 3;
        	}
        	// Non-equipment items are used up, so their slot is emptied.
        	playerData[24 + selectedSlot * 3] = 0;
			playerData[25 + selectedSlot * 3] = 0;
			playerData[26 + selectedSlot * 3] = 0;
        } //if
    	recalculateStats();
		// Item 1 is the only type whose use is not saved.
		if(type != 1) {
			saveStats();
        }
    }

	/**
	 * Appends one entry to the effect queue at index doorState.
	 */
	private void queueEffect(byte key, byte value, byte level, short amount, byte kind, int immediate){
		// Once 30 entries are queued, further calls change nothing.
		if(doorState < 30){
			pairKeys[doorState] = key;
			pairValues[doorState] = value;
			itemLevels[doorState] = level;
			// Level 38 with kind 2 replaces amount with randomInt(playerData[1] + 10) +
			// playerData[1] * 5 + 3.
			if(level == 38) {
				if(kind != 2){
					partyMp[doorState] = amount;
				} else {
					partyMp[doorState] = (short)(randomInt(playerData[1] + 10) + playerData[1] * 5 + 3);//随机数值
				}
			} else {
				partyMp[doorState] = amount;
			}//if
			itemKinds[doorState] = kind;
			doorState++;
			// Zero for immediate consumes the selected slot and recalculates stats.
			if(immediate == 0){
				playerData[24 + selectedSlot * 3] = 0;
				playerData[25 + selectedSlot * 3] = 0;
				playerData[26 + selectedSlot * 3] = 0;
				recalculateStats();
			}
			
		}
	}
}
