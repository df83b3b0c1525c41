/*
 * Loads one level's tile map from a binary resource and draws it, both as the scrolling play field
 * and as a minimap. loadMap reads a two-byte size header, then two background layers, a top layer
 * and a logic grid, each row-major; while reading the logic grid it creates the battle scene's
 * monsters, clears wandering NPC tiles and records transfer tiles. The Graphics given to draw and
 * scroll is treated as a ring of bufferCols by bufferRows tiles: draw fills it once, then scroll
 * redraws only the row or column exposed when a tile boundary is crossed, moving cacheX and cacheY
 * to the new top-left slot. drawTopLayer repaints top-layer tiles over an actor, drawMinimap
 * renders the logic grid at four pixels per tile, and handleKey pans that minimap. loadMap must
 * run with a scene before the play-field drawing methods, since it builds the tileset image and
 * offset tables they read.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameConfig;
import tools.Animation;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.game.BattleScene;
import ui.game.GameEngine;
import ui.game.GameScene;
import ui.game.Monster;

public final class TileMap {
	
    /**
     * Tileset image, loaded only when loadMap gets a scene; single tiles are cut out of it with
     * tileOffsetX and tileOffsetY.
     */
    public Image mapImage = null;
    /**
     * Logic grid indexed [row][col]; after a load with a scene, spawn codes 111 to 115 and
     * wandering NPC codes are already set to 0.
     */
    public byte[][] tiles = (byte[][])null;
    /**
     * The two background layers, drawn in index order before topLayer; the constructor allocates
     * only the outer two slots.
     */
    public byte[][][] layers = null;
    public byte[][] topLayer = (byte[][])null;
    public int[] tileOffsetX = null;
    public int[] tileOffsetY = null;
    public int[][] triggerPoints = (int[][])null;
    /**
     * Monster count per level, indexed by GameConfig.levelCount; a zero entry, or a level past the
     * table, leaves scene.monsters and scene.spawnIds as they were.
     */
    public static int[] enemyCounts = { 8, 0, 30, 17, 10, 15, 17, 26, 0, 19, 34, 15, 15, 25, 4, 1, 1, 0, 7 };
    public int mapWidth = 0, mapHeight = 0;
    /**
     * Pixel offset of the minimap's top-left tile, centred by loadMap and panned by handleKey.
     */
    public int originX, originY;
    /**
     * Ring-buffer slot, in tiles, that holds the current top-left visible tile; kept in
     * 0..bufferCols-1 and 0..bufferRows-1.
     */
    public int cacheX = 0, cacheY = 0;
    /**
     * Pixel scroll of the play field; centerOn and scroll keep each value at 0 or below.
     */
    public int scrollX, scrollY;
    private Image heroIcon; private Image weaponShopIcon; private Image medicineShopIcon;
    private Image lodgeIcon; private Image exitIcon; private Image templeIcon; private Image villageHeadIcon;
    private Element currentTrigger = null;
    /**
     * Only the outer array is built here; loadMap allocates each layer once the map size is known.
     */
    public TileMap() { this.layers = new byte[2][][]; }
    
    /**
     * Without a scene, only the layers and logic grid are read: no tileset, no monsters, no NPC or
     * transfer handling and no offset tables, and the method returns after closing the stream.
     */
    public final void loadMap(String mapFileName, BattleScene scene) throws Exception {
        this.heroIcon = DrawUtil.loadImage("/game/smallmapheroicon.png");
       
        this.weaponShopIcon = DrawUtil.loadImage("/game/smallmapwuqidianicon.png");
        this.medicineShopIcon = DrawUtil.loadImage("/game/smallmapyaodianicon.png");
        this.lodgeIcon = DrawUtil.loadImage("/game/smallmapludianicon.png");
        this.templeIcon = DrawUtil.loadImage("/game/smallmapjiaotang.png");
        this.villageHeadIcon = DrawUtil.loadImage("/game/smallmapcunzhang.png");
        this.exitIcon = DrawUtil.loadImage("/game/chukou.png");


        // 打开地图数据流
        Class mapClass = getClass();
        String mapFilePath = mapFileName;
        InputStream mapInputStream = null;
        mapInputStream = GameEngine.openResource(mapClass, mapFilePath);
        DataInputStream mapDataStream = new DataInputStream(mapInputStream);
        
        // readByte is signed, so the header can describe at most 127 columns or rows.
        this.mapWidth = mapDataStream.readByte();
        this.mapHeight = mapDataStream.readByte();
         // 这里的初始位置应该是小地图的初始位置
        this.originX =  (ScreenMetrics.width - (this.mapWidth << 2) >> 1);
        this.originY = (ScreenMetrics.height - (this.mapHeight << 2) >> 1);
        if (scene != null) this.mapImage = DrawUtil.loadImage(new StringBuffer()
        		.append("/mapImage/")
        		.append(ScreenMetrics.mapNames[GameConfig.levelCount]).append(".png").toString());
        
        this.tiles = new byte[this.mapHeight][this.mapWidth];
        this.layers[0] = new byte[this.mapHeight][this.mapWidth];
        this.layers[1] = new byte[this.mapHeight][this.mapWidth];
        this.topLayer = new byte[this.mapHeight][this.mapWidth];
        // Cleared so transfer points from the previously loaded map do not carry over.
        this.triggerPoints = null;

        // The file holds layer 0, then layer 1, then the top layer, each as mapHeight rows of
        // mapWidth bytes; the logic grid follows.
        for (int layerIndex = 0; layerIndex < 3; layerIndex++) {
            for (int rowIdx = 0; rowIdx < this.tiles.length; rowIdx++)
                for (int colIdx = 0; colIdx < this.tiles[rowIdx].length; colIdx++) {
                    if (layerIndex < 2)
                        this.layers[layerIndex][rowIdx][colIdx] = mapDataStream.readByte();
                    else if (layerIndex == 2) {
                        this.topLayer[rowIdx][colIdx] = mapDataStream.readByte();
                    }
                }
        }
        
        // 初始化当前场景的目标
        if ((GameConfig.levelCount < enemyCounts.length) && (scene != null) && enemyCounts[GameConfig.levelCount] != 0x00){
        	// One slot is filled per spawn code found below, so the map may hold no more spawn
        	// tiles than this entry.
        	scene.monsters = new Monster[enemyCounts[GameConfig.levelCount]];
            scene.spawnIds = new int[enemyCounts[GameConfig.levelCount]];
        }
        
        // monsterCount is both the number of monsters made so far and the next free slot.
        for (int monsterCount = 0,  tempIndex = 0, mrow = 0; mrow < this.mapHeight; mrow++) {
        	// 遍历这一行
            for (int mcol = 0; mcol < this.mapWidth; mcol++) {
            	// 读取逻辑层图块
                this.tiles[mrow][mcol] = mapDataStream.readByte();
                // With no scene the raw code is stored as read and nothing below runs for this
                // cell.
                if (scene == null) continue;
                // 111~115 为怪物出生点
                if (this.tiles[mrow][mcol] == 111) {
                    // The first two constructor values are divided by 6 - tileShift, so with a
                    // tileShift of 5 they stay 90 and 60. The spawn point adds 16 and 32 to the
                    // tile's pixel origin.
                    scene.monsters[monsterCount] = new Monster(90 / (5 - ScreenMetrics.tileShift + 1), 60 / (5 - ScreenMetrics.tileShift + 1), 0);
                    scene.monsters[monsterCount].spawn((mcol << ScreenMetrics.tileShift) + 16, (mrow << ScreenMetrics.tileShift) + 32, 3);
                    	// Reuses the Animation of an earlier monster with the same spawn id, so
                    	// each of these types loads its resources once per map.
                    	if ((tempIndex = findEnemyIndex(scene, monsterCount, 0)) == -1) {
                        	scene.monsters[monsterCount].sprite = new Animation("/AnmiationBin/" .concat((String)"enemy03"), "/AnmiationImg/enemy03" +".png", 0);
                    	}
                    	else {
                    		// 复用同类怪物的动画
                    		scene.monsters[monsterCount].sprite = scene.monsters[tempIndex].sprite;
                    	}
                    	// Must be set before the next spawn tile is read, because findEnemyIndex
                    	// searches spawnIds for sharing.
                    	scene.spawnIds[monsterCount] = 0;
                    	// Zeroing the cell keeps spawn codes out of the grid, so they never match
                    	// the NPC or transfer ranges checked below.
                    	this.tiles[mrow][mcol] = 0;
                    	monsterCount++;
                }
                    else if (this.tiles[mrow][mcol] == 112) {
                            scene.monsters[monsterCount] = new Monster(78 / (5 - ScreenMetrics.tileShift + 1), 48 / (5 - ScreenMetrics.tileShift + 1), 1);
                            scene.monsters[monsterCount].spawn((mcol << ScreenMetrics.tileShift) + 16, (mrow << ScreenMetrics.tileShift) + 32, 5);
                            if ((tempIndex = findEnemyIndex(scene, monsterCount, 1)) == -1)
                            	scene.monsters[monsterCount].sprite = new Animation("/AnmiationBin/" .concat(("enemy05")), "/AnmiationImg/enemy05" +".png", 0);

                            else
                                    scene.monsters[monsterCount].sprite = scene.monsters[tempIndex].sprite;

                            scene.spawnIds[monsterCount] = 1;

                            this.tiles[mrow][mcol] = 0;
                            monsterCount++;
                    }else {
                            if (this.tiles[mrow][mcol] == 113) {
                                    scene.monsters[monsterCount] = new Monster(78 / (5 - ScreenMetrics.tileShift + 1), 48 / (5 - ScreenMetrics.tileShift + 1), 2);
                                    scene.monsters[monsterCount].spawn((mcol << ScreenMetrics.tileShift) + 16, (mrow << ScreenMetrics.tileShift) + 32, 7);
                                    if ((tempIndex = findEnemyIndex(scene, monsterCount, 2)) == -1)
                                    	scene.monsters[monsterCount].sprite = new Animation("/AnmiationBin/" .concat(("enemy07")), "/AnmiationImg/enemy07" +".png", 0);

                                    else
                                            scene.monsters[monsterCount].sprite = scene.monsters[tempIndex].sprite;

                                    this.tiles[mrow][mcol] = 0;
                                    // Here the post-increment stores the id in the slot just
                                    // filled, then advances monsterCount.
                                    scene.spawnIds[monsterCount++] = 2;
                            } else if (this.tiles[mrow][mcol] == 114) {
                                    scene.monsters[monsterCount] = new Monster(30 / (  5 - ScreenMetrics.tileShift + 1), 20 / (5 - ScreenMetrics.tileShift + 1), 3);
                                    scene.monsters[monsterCount].spawn((mcol << ScreenMetrics.tileShift) + 16, (mrow << ScreenMetrics.tileShift) + 32, 9);
                                    // Codes 114 and 115 always build a new Animation, with no
                                    // sharing between monsters.
                                    scene.monsters[monsterCount].sprite = new Animation("/AnmiationBin/" .concat(("boss")), "/AnmiationImg/boss" +".png", 0);

                                    this.tiles[mrow][mcol] = 0;
                                    scene.spawnIds[monsterCount++] = 3;
                            } else if (this.tiles[mrow][mcol] == 115) {
                                    scene.monsters[monsterCount] = new Monster(30 / (5 - ScreenMetrics.tileShift + 1), 20 / (5 - ScreenMetrics.tileShift + 1), 4);
                                    scene.monsters[monsterCount].spawn((mcol << ScreenMetrics.tileShift) + 16, (mrow << ScreenMetrics.tileShift) + 32, 11);
                                    scene.monsters[monsterCount].sprite = new Animation("/AnmiationBin/" .concat(("bossniu")), "/AnmiationImg/bossniu" +".png", 0);

                                    this.tiles[mrow][mcol] = 0;
                                    scene.spawnIds[monsterCount++] = 4;
                            }
                    }


                // 41~110：场景元素编号，计数大于 0 的元素从地图上移除
                if (scene != null && this.tiles[mrow][mcol] >= 41 && this.tiles[mrow][mcol] <= 110) {
                        // NPCs are looked up by the decimal text of the code, e.g. code 57 uses
                        // key "57".
                        String triggerID = Integer.toString(this.tiles[mrow][mcol]);
                        
                        this.currentTrigger = (Element)scene.scene.npcs.get(triggerID);
                        if (this.currentTrigger == null){
                            System.out.println(">>>>>>>>" +triggerID );
                        }
                        // An element with a positive wanderRange is removed from the grid; one
                        // with 0 keeps its code in place.
                        if (this.currentTrigger.wanderRange > 0) this.tiles[mrow][mcol] = 0;

                }
                else if (scene != null && this.tiles[mrow][mcol] >= 21 && this.tiles[mrow][mcol] <= 40)
                {
                    	// 21~40：记录传送点坐标（行, 列）
                        if (this.triggerPoints == null) {
                          // Entries are {row, col}, unlike the {col, row} pairs drawMinimap builds
                          // for exits.
                          this.triggerPoints = new int[1][2];
                          this.triggerPoints[0][0] = mrow;
                          this.triggerPoints[0][1] = mcol;
                        } else {
                          // The array grows by one entry per transfer tile, kept in scan order
                          // (row-major). Each entry is {row, col}, of this map alone: the field
                          // is cleared above on every load.
                          int[][] temp = new int[this.triggerPoints.length + 1][2];
                          for (int i = 0; i < this.triggerPoints.length; i++) {
                            temp[i][0] = this.triggerPoints[i][0];
                            temp[i][1] = this.triggerPoints[i][1];
                          }
                          temp[(temp.length - 1)][0] = mrow;
                          temp[(temp.length - 1)][1] = mcol;
                          this.triggerPoints = temp;
                        }
                }
            }
        }
        mapDataStream.close();
        if (scene == null) return;

        // The offset tables need one entry per 32-pixel tile in the tileset plus one, because IDs
        // start at 1. E.g. a 256 by 128 image holds 8 * 4 = 32 tiles, the arrays get 33 entries,
        // ID 1 maps to (0, 0) and ID 9 to (0, 32).
        int numTilesX = this.mapImage.getWidth() >> ScreenMetrics.tileShift;

        int numTilesY = this.mapImage.getHeight() >> ScreenMetrics.tileShift;

        this.tileOffsetX = new int[numTilesX * numTilesY + 1];
        this.tileOffsetY = new int[numTilesX * numTilesY + 1];

        // 图块编号从 1 开始，记录每个图块在图集中的偏移
        int index = 1; for (int py = 0; py < this.mapImage.getHeight(); py += 32)
          for (int px = 0; px < this.mapImage.getWidth(); px += 32) {
            this.tileOffsetX[index] = px;
            this.tileOffsetY[(index++)] = py;
          }
    }

    /**
     * Sets the scroll so the given tile lands near the screen centre, then clamps the view inside
     * the map. E.g. tileX 10, tileShift 5 and a 240-pixel screen give -320 + 16 + 120 = -184.
     */
    public final void centerOn(int tileX, int tileY)
    {
      this.scrollY = (-tileY << ScreenMetrics.tileShift) + 16 + (ScreenMetrics.height >> 1);

      this.scrollX = (-tileX << ScreenMetrics.tileShift) + 16 + (ScreenMetrics.width >> 1);

      // A positive scroll would show space left of the map, so it is pinned at 0.
      if (this.scrollX > 0) this.scrollX = 0;
      else if (-this.scrollX + ScreenMetrics.width > this.mapWidth << ScreenMetrics.tileShift)
      {
        // Reduces to scrollX = width - map pixel width, the same limit that scroll uses, so the
        // view ends at the map's right edge.
        this.scrollX += -this.scrollX + ScreenMetrics.width - (this.mapWidth << ScreenMetrics.tileShift);
      }

      if (this.scrollY > 0) this.scrollY = 0;
      else if (-this.scrollY + ScreenMetrics.height > this.mapHeight << ScreenMetrics.tileShift)
      {
        this.scrollY += -this.scrollY + ScreenMetrics.height - (this.mapHeight << ScreenMetrics.tileShift);
      }

      System.out.println(new StringBuffer().append(this.scrollX).append(" ").append(this.scrollY).toString());
    }

    /**
     * Paints the whole visible window, layer 0, layer 1 then the top layer, into tile-aligned
     * positions from (0, 0); the sub-tile scroll remainder is not applied here.
     */
    public final void draw(Graphics g)
    {
      int drawX = 0; int drawY = 0; int startCol = -this.scrollX >> ScreenMetrics.tileShift; 
              
           int endCol = startCol + ScreenMetrics.bufferCols;
          int startRow = -this.scrollY >> ScreenMetrics.tileShift;
          int endRow = startRow + ScreenMetrics.bufferRows;
          int tileIndex = 0;

          for (int layerIdx = 0; layerIdx < 3; )
          {
          short tileID = 0;

            for (int rowIdx = startRow; (rowIdx < endRow) && (rowIdx < this.mapHeight); rowIdx++) {
              for (int colIdx = startCol; (colIdx < endCol) && (colIdx < this.mapWidth); colIdx++) {
                // Codes of 0 or below are skipped, so only positive tile IDs are drawn.
                if ((tileID = (short)(layerIdx == 2 ? this.topLayer : this.layers[layerIdx])[rowIdx][colIdx]) > 0)
                  try {
                    // The clip limits the draw to one 32 by 32 cell; the tileset is offset so the
                    // wanted tile falls in it. Anchor 20 is TOP|LEFT.
                    g.setClip(drawX, drawY, 32, 32);
                    g.drawImage(this.mapImage, drawX - this.tileOffsetX[tileID], drawY - this.tileOffsetY[tileID], 20);
                  } catch (Exception localException) {
                  }
                drawX += 32;
              }

              drawY += 32;

              drawX = 0;
            }

            layerIdx++;
            drawY = 0;
          }
    }

    /**
     * Clears the screen and draws the logic grid in white at four pixels per tile, shifted by
     * originX and originY. Walls are drawn, the last position of each of codes 16 to 20 is kept
     * for an icon, and every code-64 cell becomes an exit icon.
     */
    public final void drawMinimap(Graphics g, Actor hero)
    {
      g.setFont(DrawUtil.font);

      int middleX = 0; int middleY = 0; int villageHead_x = 0;
      int villageHead_y = 0; int medicine_x = 0; int medicine_y = 0;
      int lodge_x = 0; int lodge_y = 0; int wqd_x  = 0;
      int wqd_y = 0;
      int[][] outx = (int[][])null;

      g.setColor(0);
      g.fillRect(0, 0, ScreenMetrics.width, ScreenMetrics.height);
      g.setColor(16777215);
      g.translate(this.originX, this.originY);

      for (int row = 0; row < this.tiles.length; row++)
      {
      	for (int col = 0; col < this.tiles[row].length; col++)
        {
          // Codes 1 to 15 act as a set of quarter-cell bits: 1 top-left, 2 top-right, 4
          // bottom-left, 8 bottom-right. Only the listed combinations are drawn, so e.g. 6 draws
          // nothing.
          if ((this.tiles[row][col] > 0) && (this.tiles[row][col] < 16))
          {
            // 1~15：墙体形状，每格缩成 4x4 像素
            switch (this.tiles[row][col]) { 
            case 1:  g.fillRect(col << 2, row << 2, 2, 2); break;
            case 2: g.fillRect((col << 2) + 2, row << 2, 2, 2); break;
            case 3: g.fillRect(col << 2, row << 2, 4, 2); break;
            case 4: g.fillRect(col << 2, (row << 2) + 2, 2, 2); break;
            case 5: g.fillRect(col << 2, row << 2, 2, 4); break;
            case 8: g.fillRect((col << 2) + 2, (row << 2) + 2, 2, 2); break;
            case 10: g.fillRect((col << 2) + 2, row << 2, 2, 4); break;
            case 12: g.fillRect(col << 2, (row << 2) + 2, 4, 2); break;
            case 15: g.fillRect(col << 2, row << 2, 4, 4); break;
            }
          }
          else if (this.tiles[row][col] == 16) { wqd_x = col; wqd_y = row; }
          	else if (this.tiles[row][col] == 17) { villageHead_x = col; villageHead_y = row; }
            else if (this.tiles[row][col] == 18) { middleX = col; middleY = row; }
              else if (this.tiles[row][col] == 19) { medicine_x = col; medicine_y = row; }
                else if (this.tiles[row][col] == 20) { lodge_x = col; lodge_y = row; }
                  else if (this.tiles[row][col] == 64) {
                    // The list grows by one per code-64 cell, each entry {col, row} in scan order.
                    if (outx == null) {
                      outx = new int[1][2];
                      outx[0][0] = col;
                      outx[0][1] = row;
                    } else {
                        int[][] temp = new int[outx.length + 1][2];

                        for (int i = 0; i < outx.length; i++) {
                          temp[i][0] = outx[i][0];
                          temp[i][1] = outx[i][1];
                        }
                        temp[(temp.length - 1)][0] = col;
                        temp[(temp.length - 1)][1] = row;
                        outx = temp;
                      
                    }
              }
              }
      }

      // 边框：传送点（21~40）处留空
      if ((this.tiles[0][0] < 21) || (this.tiles[0][0] > 40))
        g.fillRect(-4, -4, 4, 4);

      if ((this.tiles[0][(this.tiles[0].length - 1)] < 21) || (this.tiles[0][(this.tiles[0].length - 1)] > 40))
        g.fillRect(this.tiles[0].length << 2, -4, 4, 4);

      if ((this.tiles[(this.tiles.length - 1)][0] < 21) || (this.tiles[(this.tiles.length - 1)][0] > 40))
        g.fillRect(-4, this.tiles.length << 2, 4, 4);

      if ((this.tiles[(this.tiles.length - 1)][(this.tiles[0].length - 1)] < 21) || (this.tiles[(this.tiles.length - 1)][(this.tiles[0].length - 1)] > 40))
      {
        g.fillRect(this.tiles[0].length << 2, this.tiles.length << 2, 4, 4);
      }

      // The four edge loops leave a gap in the frame wherever an edge tile holds a transfer code
      // (21 to 40).
      int i = 0;
     
      while (true) { if (i >= this.tiles[0].length) break;
        if ((this.tiles[0][i] < 21) || (this.tiles[0][i] > 40))
          g.fillRect(i << 2, -4, 4, 4); i++; }
      i = 0;
      while (true) { if (i >= this.tiles[0].length) break;
        if ((this.tiles[(this.tiles.length - 1)][i] < 21) || (this.tiles[(this.tiles.length - 1)][i] > 40))
          g.fillRect(i << 2, this.tiles.length << 2, 4, 4); i++; }
      i = 0;
      while (true) { if (i >= this.tiles.length) break;
        if ((this.tiles[i][0] < 21) || (this.tiles[i][0] > 40))
          g.fillRect(-4, i << 2, 4, 4); i++; }
      i = 0;
      while (true) { if (i >= this.tiles.length) break;
        if ((this.tiles[i][(this.tiles[0].length - 1)] < 21) || (this.tiles[i][(this.tiles[0].length - 1)] > 40))
          g.fillRect(this.tiles[0].length << 2, i << 2, 4, 4); i++;
      }

      g.setColor(65280);
      
      // The hero's pixel position is turned into a tile index and scaled to 4 pixels per cell;
      // anchor 3 centres the icon on that point.
      g.drawImage(this.heroIcon, (hero.posX - 4 >> ScreenMetrics.tileShift) * 4, ( hero.posY - 4 >> ScreenMetrics.tileShift) * 4, 3);

      // A zero in both coordinates counts as absent, so a landmark in cell (0, 0) gets no icon.
      if ((wqd_x | wqd_y) != 0) g.drawImage(this.weaponShopIcon, wqd_x << 2, wqd_y << 2, 3);
      if ((medicine_x | medicine_y) != 0) g.drawImage(this.medicineShopIcon, medicine_x << 2, medicine_y << 2, 3);
      if ((lodge_x | lodge_y) != 0) g.drawImage(this.lodgeIcon, lodge_x << 2, lodge_y << 2, 3);
      if ((middleX | middleY) != 0) g.drawImage(this.templeIcon, middleX << 2, middleY << 2, 3);
      if ((villageHead_x | villageHead_y) != 0) g.drawImage(this.villageHeadIcon, villageHead_x << 2, villageHead_y << 2, 3);
      
      if (outx != null)
        for (i = 0; i < outx.length; i++)
          g.drawImage(this.exitIcon, outx[i][0] << 2, outx[i][1] << 2, 3);

      // Undoes the translate so the title and later drawing use screen coordinates.
      g.translate(-this.originX, -this.originY);
      g.setColor(-1);
      g.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.height);

      String mapName = ui.game.BattleScene.sceneNames[GameConfig.levelCount];
      // Anchor 17 is TOP|HCENTER, centring the level name at y 10.
      DrawUtil.drawText(g, mapName, 0, 0x00ffffff, 
    		  DrawUtil.font, 
    		  ScreenMetrics.centerX, 10, 17);
    }

    /**
     * Repaints top-layer tiles that overlap the actor's box, from half its width either side of
     * posX and from its height above posY down to 15 pixels below, so those tiles cover the actor.
     */
    public final void drawTopLayer(Graphics g, Actor targetG) {

      // Actors outside the screen need no repaint.
      if (!DrawUtil.isOnScreen(targetG.posX - (targetG.width >> 1) + this.scrollX, targetG.posY - targetG.height + this.scrollY, targetG.width, targetG.height))
      {
      return; }

      int startCol = targetG.posX - (targetG.width >> 1) >> ScreenMetrics.tileShift;
      int startRow = targetG.posY - targetG.height >> ScreenMetrics.tileShift;
      int endCol = targetG.posX + (targetG.width >> 1) >> ScreenMetrics.tileShift;
      int endRow = targetG.posY + 15 >> ScreenMetrics.tileShift;

      // Clamping keeps the tile range inside the map arrays.
      if (startCol < 0) startCol = 0;

      if (startRow < 0) startRow = 0;

      if (endCol >= this.mapWidth) endCol = this.mapWidth - 1;

      if (endRow >= this.mapHeight) endRow = this.mapHeight - 1;

      for (int row = startRow; (row <= endRow); row++) {
        for (int col = startCol; col <= endCol; col++) {
          // A tile whose bottom edge lies 32 or more pixels above the actor's feet is skipped
          // unless the tile below it also has a top-layer tile.
          if (this.topLayer[row][col] == 0) continue; if (((row << ScreenMetrics.tileShift) + 32 <= targetG.posY - 32) && (
        		  (row + 1 >= this.mapHeight) || (this.topLayer[(row + 1)][col] == 0))) continue;

          g.setClip((col << ScreenMetrics.tileShift) + this.scrollX, (row << ScreenMetrics.tileShift) + this.scrollY, 32, 32);
          // Anchor 0 is treated by the platform as TOP|LEFT.
          g.drawImage(this.mapImage, (col << ScreenMetrics.tileShift) + this.scrollX - 
          		this.tileOffsetX[this.topLayer[row][col]], 
          		(row << ScreenMetrics.tileShift) + this.scrollY - 
                  this.tileOffsetY[this.topLayer[row][col]], 0);
        }

      }
    }

    /**
     * Returns true when the move was clamped at a map edge. After updating the scroll, it repaints
     * the one strip of the ring that a tile-boundary crossing exposed.
     */
    public final boolean scroll(int dx, int dy, Graphics g)
    {
      boolean bHadScrolled = false;
      int targetScrollX = this.scrollX + dx;
      int targetScrollY = this.scrollY + dy;
      
      // Limits keep scrollX in [width - map width, 0] and scrollY in the same way, matching
      // centerOn.
      if (targetScrollX > 0) {
        targetScrollX = 0;
        bHadScrolled = true;
      } else if (targetScrollX - ScreenMetrics.width < -(this.mapWidth << ScreenMetrics.tileShift)) {
        targetScrollX = -((this.mapWidth << ScreenMetrics.tileShift) - ScreenMetrics.width);
        bHadScrolled = true;
      }

      if (targetScrollY > 0) {
        targetScrollY = 0;
        bHadScrolled = true;
      } else if (targetScrollY - ScreenMetrics.height < -(this.mapHeight << ScreenMetrics.tileShift)) {
        targetScrollY = -((this.mapHeight << ScreenMetrics.tileShift) - ScreenMetrics.height);
        bHadScrolled = true;
      }

      // Division truncates toward zero, so for these non-positive values -1 to -31 give 0 and -32
      // gives -1.
      int oldTileIdxX = this.scrollX / 32;
      int oldTileIdxY = this.scrollY / 32;
      int newTileIdxX = targetScrollX / 32;
      int newTileIdxY = targetScrollY / 32;

      this.scrollX = targetScrollX;
      this.scrollY = targetScrollY;

      // 跨过图块边界时只重绘新露出的一行或一列
      if (oldTileIdxX != newTileIdxX) {
        if (oldTileIdxX < newTileIdxX) this.drawLeftColumn(g);
        else
          this.drawRightColumn(g);
      }
      else if (oldTileIdxY != newTileIdxY) {
        if (oldTileIdxY < newTileIdxY) this.drawTopRow(g); else {
          this.drawBottomRow(g);
        }
      }
      return bHadScrolled;
    }

    /**
     * Steps cacheY back one slot, wrapping to bufferRows - 1, and paints the new top map row into
     * that slot; columns wrap round the ring from cacheX.
     */
    private void drawTopRow(Graphics g) {
      int startCol = 0; int endCol = 0; 
      int startRow = 0; 
      
            this.cacheY--; 
            if (this.cacheY < 0) this.cacheY = ScreenMetrics.bufferRows - 1;
            startCol = -this.scrollX >> ScreenMetrics.tileShift;
            endCol = startCol + ScreenMetrics.bufferCols;
            startRow = -this.scrollY >> ScreenMetrics.tileShift;
      
      int drawX = this.cacheX;
      int drawY = this.cacheY;

      int tileIndex = 0;
      for (int layerIdx = 0; layerIdx < 3; layerIdx++) {
        for (int colIdx = startCol; (colIdx < endCol) && (colIdx < this.mapWidth); colIdx++)
        {
        byte tileID = 0;

          // The same ID reads index both offset tables, as in draw.
          if ((tileID = (byte)(layerIdx == 2 ? this.topLayer : this.layers[layerIdx])[startRow][colIdx]) != 0)
          {
            g.setClip(drawX << ScreenMetrics.tileShift, drawY << ScreenMetrics.tileShift, 32, 32);
            g.drawImage(this.mapImage, (drawX << ScreenMetrics.tileShift) - this.tileOffsetX[tileID], (drawY << ScreenMetrics.tileShift) - this.tileOffsetY[tileID], 20);
          }

          drawX = (drawX + 1) % ScreenMetrics.bufferCols;
        }

        drawX = this.cacheX;
      }
    }

    /**
     * Paints the last visible map row into slot cacheY, which held the row that scrolled off the
     * top, then advances cacheY so the next slot becomes the top. E.g. startRow 3 and 8 buffer
     * rows paint map row 10, or the last map row if the map is shorter.
     */
    private void drawBottomRow(Graphics g)
    {
      int startCol = 0; int endCol = 0; 
      int startRow = 0;; int endRow = 0;
      endCol = (startCol = -this.scrollX >> ScreenMetrics.tileShift) + ScreenMetrics.bufferCols;
      endRow = (startRow = -this.scrollY >> ScreenMetrics.tileShift) + ScreenMetrics.bufferRows;

      int drawX = this.cacheX;
      int drawY = this.cacheY;

      int tileIndex = 0;
      // Limits the row drawn to the map's last row.
      int diffX = endRow < this.mapHeight ? endRow : this.mapHeight;

      for (int layerIdx = 0; layerIdx < 3; layerIdx++) {
        for (int colIdx = startCol; (colIdx < endCol) && (colIdx < this.mapWidth); colIdx++)
        {
          byte tileID = 0;

          if ((tileID = (byte)(layerIdx == 2 ? this.topLayer : this.layers[layerIdx])[(diffX - 1)][colIdx]) != 0)
          {
            g.setClip(drawX << ScreenMetrics.tileShift, drawY << ScreenMetrics.tileShift, 32, 32);
            g.drawImage(this.mapImage, (drawX << ScreenMetrics.tileShift) - this.tileOffsetX[tileID], (drawY << ScreenMetrics.tileShift) - this.tileOffsetY[tileID], 20);
          }

          drawX = (drawX + 1) % ScreenMetrics.bufferCols;
        }

        drawX = this.cacheX;
      }

      ++this.cacheY;
      if (this.cacheY == ScreenMetrics.bufferRows)
        this.cacheY = 0;
    }

    /**
     * Mirror of drawTopRow along x: steps cacheX back, wrapping to bufferCols - 1, and paints the
     * new left map column into that slot, rows wrapping from cacheY.
     */
    private void drawLeftColumn(Graphics g)
    {
      int startCol = 0; int endRow = 0; 
      int startRow = 0; 
      this.cacheX--;
      if (this.cacheX < 0) this.cacheX = ScreenMetrics.bufferCols - 1;
      startCol = -this.scrollX >> ScreenMetrics.tileShift;
      endRow = (startRow = -this.scrollY >> ScreenMetrics.tileShift) + ScreenMetrics.bufferRows;

      int drawX = this.cacheX;
      int drawY = this.cacheY;

      int tileIndex = 0;

      for (int layerIdx = 0; layerIdx < 3; layerIdx++) {
        for (int rowIdx = startRow; (rowIdx < endRow) && (rowIdx < this.mapHeight); rowIdx++)
        {
          byte tileID = 0;

          if ((tileID = (byte)(layerIdx == 2 ? this.topLayer : this.layers[layerIdx])[rowIdx][startCol]) != 0)
          {
            g.setClip(drawX << ScreenMetrics.tileShift, drawY << ScreenMetrics.tileShift, 32, 32);
            g.drawImage(this.mapImage, (drawX << ScreenMetrics.tileShift) - this.tileOffsetX[tileID], (drawY << ScreenMetrics.tileShift) - this.tileOffsetY[tileID], 20);
          }

          drawY = (drawY + 1) % ScreenMetrics.bufferRows;
        }

        drawY = this.cacheY;
      }
    }

    /**
     * Mirror of drawBottomRow along x: paints the rightmost visible column, clamped to the map
     * width, into slot cacheX, then advances cacheX.
     */
    private void drawRightColumn(Graphics g)
    {
      int startCol = 0; int endCol = 0; 
      int startRow = 0; int endRow = 0; 
      endCol = (startCol = -this.scrollX >> ScreenMetrics.tileShift) + ScreenMetrics.bufferCols;
      endRow = (startRow = -this.scrollY >> ScreenMetrics.tileShift) + ScreenMetrics.bufferRows;

      int drawX = this.cacheX;
      int drawY = this.cacheY;

      int tileIndex = 0;
      endCol = endCol < this.mapWidth ? endCol : this.mapWidth;

      for (int layerIdx = 0; layerIdx < 3; layerIdx++) {
        for (int rowIdx = startRow; (rowIdx < endRow) && (rowIdx < this.mapHeight); rowIdx++)
        {
          byte tileID = 0;

          if ((tileID = (byte)(layerIdx == 2 ? this.topLayer : this.layers[layerIdx])[rowIdx][(endCol - 1)]) != 0)
          {
            g.setClip(drawX << ScreenMetrics.tileShift, drawY << ScreenMetrics.tileShift, 32, 32);
            g.drawImage(this.mapImage, (drawX << ScreenMetrics.tileShift) - this.tileOffsetX[tileID], (drawY << ScreenMetrics.tileShift) - this.tileOffsetY[tileID], 20);
          }

          drawY = (drawY + 1) % ScreenMetrics.bufferRows;
        }

        drawY = this.cacheY;
      }

      ++this.cacheX;
      if (this.cacheX == ScreenMetrics.bufferCols)
        this.cacheX = 0;
    }

    /**
     * Pans the minimap 4 pixels, but only along an axis where the map is larger than the screen. The
     * codes come in pairs: negative values for direction keys and 48 to 56 for the number-pad
     * digits.
     */
    public final void handleKey(int keyEvent)
    {
        switch (keyEvent) {
        case -4:
        case 54:
          // Panning right stops once the map plus one border cell ends at the screen edge. E.g. 60
          // columns and a 176-pixel screen give 244 > 176 and a lowest originX of 176 - 244 = -68.
          if (this.tiles[0].length + 1 << 2 > ScreenMetrics.width) {
            this.originX -= 4;

            if (ScreenMetrics.width - this.originX > this.tiles[0].length + 1 << 2) {
              this.originX = (ScreenMetrics.width - (this.tiles[0].length + 1 << 2));
              return;
            }
          }
          break;
        case -3:
        case 52:
          // Panning left stops at originX 4, keeping the left frame cell at -4 visible.
          if (this.tiles[0].length + 2 << 2 > ScreenMetrics.width) {
            this.originX += 4;

            if (this.originX > 4) {
              this.originX = 4;
              return;
            }
          }
          break;
        case -1: case 50:
          // Vertical panning uses the same limits as horizontal, with 4 as the top and the frame's
          // bottom edge at the screen bottom.
          if (this.tiles.length + 2 << 2 > ScreenMetrics.height) {
            this.originY += 4;
            if (this.originY > 4) this.originY = 4;
          }
          break;
        case -2: case 56:
          if (this.tiles.length + 1 << 2 > ScreenMetrics.height) {
            this.originY -= 4;
            if (ScreenMetrics.height - this.originY > this.tiles.length + 1 << 2) this.originY = ScreenMetrics.height - (this.tiles.length + 1 << 2);
          }
          break;
        // Digit 0 sets GameScene.currentScene to 1 and does not pan.
        case 48: GameScene.currentScene = 1; }
    }

    /**
     * Adds the scroll offsets to a map pixel position. Because the scroll values are 0 or
     * negative, the result is where that point shows on the screen.
     */
    public final int[] toScreenPosition(int mapX, int mapY)
    {
      // A new array is made on each call.
      int[] position = new int[2];
      position[0] = (mapX + this.scrollX);
      position[1] = (mapY + this.scrollY);
      return position;
    }

    /**
     * Returns the first slot before count with the same spawn id, or -1. Checking only below count
     * matters, since unfilled slots of the new int array already hold 0 and would match id 0.
     */
    private static int findEnemyIndex(BattleScene scene, int count, int spawnId)
    {
      for (int enemyIndex = 0; enemyIndex < count; enemyIndex++) {
        if (scene.spawnIds[enemyIndex] == spawnId) {
          return enemyIndex;
        }
      }
      return -1;
    }

    /**
     * Drops map data and images after use; the outer layers array is kept so a later loadMap can
     * fill it again.
     */
    public final void release() {
      this.mapWidth = 0;
      this.mapHeight = 0;
      this.mapImage = null;
      this.tiles = (byte[][])null;
      this.topLayer = (byte[][])null;
      this.layers[0] = (byte[][])null;
      this.layers[1] = (byte[][])null;
      this.tileOffsetX = null;
      this.tileOffsetY = null;
      this.heroIcon = null;
      
      this.weaponShopIcon = null;
      this.medicineShopIcon = null;
      this.lodgeIcon = null;
      this.exitIcon = null;
      this.templeIcon = null;
      this.villageHeadIcon = null;
    }
  }
