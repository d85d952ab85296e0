import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScene extends Random {
	protected static byte state; // estado da fase
	protected static int inputFlags;
	protected static byte level; // nivel da fase
	protected static int score; // pontos da fase
	protected static byte countdown; // contador de contagem regressiva no inicio da fase
	protected static long deadline; // instante de passagem do tempo para a contagem regressiva
	protected static Hero hero1; // objeto do primeiro heroi
	protected static Hero hero2; // objeto do segundo heroi
	protected static Hero currentPlayer; // heroi do jogador 
	protected static Hero opponentPlayer; // heroi do jogador oponente
	private static boolean linked = false; // indica se os herois ja foram associados aos jogadores
	private static Image particleImage; // imagem das particulas de fundo
	private static boolean[] particleFlag; // indica a visibilidade de cada particula
	private static int[] particleX; // posicao X de cada particula
	private static int[] particleY; // posicao Y de cada particula
	private static int scrollDelta; // deslocamento das particulas a cada quadro
	private static byte[] particleType; // tipo de cada particula
	private static int skyColor; // cor de fundo do ceu
	private static int groundColor; // cor de fundo do chao
	private static Image bgImage; // imagem do cenario que esta no fundo
	private static int bgDelta; // deslocamento do cenario do fundo a cada quadro
	private static short bgOffset; // deslocamento horizontal do cenario do fundo
	private static Image markerImage; // imagem da seta
	protected static byte frameIndex; // indice do quadro atual da seta
	protected static short markerX; // posicao X da seta
	protected static short markerBaseY; // posicao Y da seta
	protected static boolean markerVisible; // indica se a seta esta visivel e em movimento
	protected static boolean frameToggle; // variavel que guarda o estado de avanco do quadro da seta
	private static short tileKindCount; // quantidade de tipos de blocos
	private static Image tileImage; // imagem do tileset
	private static byte[] tileKinds; // definicao dos tipos de blocos
	protected static short mapTop; // indica o deslocamento do inicio do mapa em relacao ao topo da area de jogo
	private static short mapColumns; // quantidade de blocos horizontais do mapa
	private static short mapRows; // quantidade de blocos verticais do mapa
	private static byte[] tileGrid; // grafico de distribuicao de blocos
	protected static short mapPixelWidth; // largura em pixels do mapa
	protected static int mapViewY; // mantem a posicao vertical da vista
	protected static int cameraRiseY;
	protected static int cameraRampY;
	protected static int cameraSlope;
	protected static int prevCameraSlope;
	protected static short[] tileXs; // lista com as colunas dos blocos que possuem destaque
	protected static short[] tileFlags; // lista com as flags das colunas que possuem destaque
	protected static byte tileEntryCount; // quantidade de colunas que possuem destaque
	protected static int cameraSlopeX;
	protected static int prevCameraSlopeX;
	protected static Image[] sprites; // lista de sprites que o cenario contem
	protected static byte[] spriteTypes; // lista que identifica o tipo de sprite
	protected static byte spriteCount; // quantidade de sprites que o cenario contem
	protected static byte itemCount; // quantidade de itens do cenario
	protected static byte[] itemType;
	protected static short[] itemColumn;
	protected static byte[] itemLane;
	protected static boolean[] itemActive;
	protected static boolean[] itemFlipped;
	private static boolean started = false; // indica se a tarefa de iniciar a fase ja foi executada
	private static Image iconOverlay; // icones sobrepostos ao item do botao de acao
	private static Image buttonImage; // imagem do botao de acao
	private static Image counterFrame; // imagem da moldura do contador
	protected static byte kickFlag; // indica o quadro escolhido da animacao
	protected static byte bumpFlag;
	protected static byte jumpFlag;
	protected static byte blinkFrame; // indica o quadro da animacao alternada
	protected static byte blinkTimer;
	protected static byte spinFrame;
	protected static byte spinTimer;
	protected static Image blockImage;
	protected static byte coinIndex;
	protected static byte bumpIndex;
	protected static byte flagIndex;
	protected static final byte[] markerLiftY = {0, 13, 22};
	protected static final byte[] markerHeight = {13, 9, 5};
	protected static final byte[] frameSequence = {0, 1, 2, 1};
	private static boolean transitionDone = false;
	
	// dados da dificuldade
	protected static final byte[] jumpChanceBonuses = {-10, -8, -10, 0, 10, 15, 15, 15, 20, 25};
	protected static final byte[] laneChanceBonuses = {-10, -10, -10, 0, 10, 10, 15, 15, 15, 15};
	
	private static GameScene instance = new GameScene();
	
// *************
// Loading Level
// *************

	/**
	* Tarefa de carregamento do progresso dentro da fase
	**/
	protected static final byte loadStep() {
		if (hero1 == null) {
			hero1 = new Hero(true);
			System.gc();
			return 40;
		}
		if (hero2 == null) {
			hero2 = new Hero(false);
			System.gc();
			return 80;
		}
		if (markerImage == null) {
			markerImage = Resources.loadImage("/A");
			System.gc();
			return 90;
		}
		
		return -1;
	}

	/**
	* Prepara a fase em etapas, retornando o progresso do carregamento
	**/
	protected static final byte startLevel(byte level, int score, boolean playerOne) {
		GameScene.level = level;
		GameScene.score = score;
		
		if (!started) { // inicia o mapa da fase
			initLevel(level);
			started = true;
			return 40;
		}
		if (!linked) { // associa os herois aos jogadores
			hero1.init(playerOne);
			hero2.init(!playerOne);
			if (playerOne) {
				currentPlayer = hero1;
				opponentPlayer = hero2;
			} else {
				currentPlayer = hero2;
				opponentPlayer = hero1;
			}
			linked = true;
			return 80;
		}
		if (particleImage == null) {
			particleImage = Resources.loadImage("/B");
			return 85;
		}
		if (blockImage == null) {
			blockImage = Resources.loadImage("/D");
			System.gc();
			return 95;
		}
		if (iconOverlay == null) {
			iconOverlay = Resources.loadImage("/F");
			buttonImage = Resources.loadImage("/G");
			counterFrame = Resources.loadImage("/J");
			System.gc();
			return 100;
		}
		
		bgOffset = 0;
		bgDelta = 0;
		particleX = new int[5];
		particleY = new int[5];
		particleType = new byte [5];
		particleFlag = new boolean[5];
		for (int i = 0; i < 5; i++) {
			// A value above 70 out of 0..99 makes a particle visible for 29 of 100 draws. X spawns
			// from 176 to 351, just past the 176-pixel screen. The particle image must be under 72
			// pixels tall, or randomBelow gets a bound of zero or less.
			int chance = randomBelow(100);
			particleFlag[i] = (chance > 70);
			particleX[i] = (176 + randomBelow(176));
			particleY[i] = (25 + randomBelow(72 - particleImage.getHeight()));
			particleType[i] = (byte)randomBelow(2);
		}
		markerX = 0;
		markerBaseY = 193;
		markerVisible = true;
		frameIndex = 0;
		frameToggle = false;
		
		inputFlags = 0; // descarta qualquer entrada no teclado
		state = 1; // estado de animacao da seta do inicio de fase
		countdown = 3; // comeca a contagem regressiva
		deadline = System.currentTimeMillis() + 500; // aplica um atraso de 500ms para iniciar a contagem
		// level indexes these 10-entry tables, so it must be 1 to 10. Level 10 is also the last
		// stage in updatePlayers.
		Hero.jumpChanceBonus = jumpChanceBonuses[level - 1];
		Hero.laneChanceBonus = laneChanceBonuses[level - 1];
		transitionDone = false;
		
		return 101;
	}
	
	protected static final void updatePlayers() {
		if (state == 0) {
			// processa as acoes dos herois
			if ((inputFlags & 4) != 0) {
				currentPlayer.moveUp();
				inputFlags &= ~4;
			} else
				if ((inputFlags & 0x100) != 0) {
					currentPlayer.moveDown();
					inputFlags &= ~0x100;
				}
			if ((inputFlags & 0x10) != 0) {
				currentPlayer.slowDown();
				inputFlags &= ~0x10;
			}
			if ((inputFlags & 0x40) != 0) {
				currentPlayer.speedUp();
				inputFlags &= ~0x40;
			}
			if ((inputFlags & 0x80) != 0) {
				currentPlayer.useItem();
				inputFlags &= ~0x80;
			}
			if ((inputFlags & 0x20) != 0) {
				currentPlayer.jump();
				inputFlags &= ~0x20;
			}
		}
			
		switch (state) {
			case 0:
				currentPlayer.update();
				opponentPlayer.update();
				
				// move as particulas do fundo
				scrollDelta = (currentPlayer.speed - 7);
				if (scrollDelta < 0) scrollDelta = 0;
				for (int i = 0; i < 5; i++) {
					particleX[i] -= scrollDelta;
					if (particleX[i] + particleImage.getWidth() < 0) {
						int chance = randomBelow(100);
						particleFlag[i] = (chance > 70);
						particleX[i] = (176 + randomBelow(176));
						particleY[i] = (25 + randomBelow(72 - particleImage.getHeight()));
						particleType[i] = (byte)(randomBelow(5) + 1);
					}
				}
				
				// verifica a posicao do cenario do fundo
				bgDelta = (currentPlayer.speed - 8);
				if (bgDelta < 0) bgDelta = 0;
				bgOffset -= bgDelta;
				// The background is drawn at bgOffset and bgOffset + 176, so wrapping by 176 keeps
				// the two copies covering the screen width.
				if (bgOffset <= -176) {
					bgOffset += 176;
				}
				
				if (markerVisible) {
					markerX += currentPlayer.speed;
					
					// controla a animacao do indicador do chegada
					frameIndex++;
					// frameIndex advances every frame, but the wrap is only tested on every second
					// frame. Starting from frameIndex 0 with frameToggle false, it reaches 4
					// exactly on a testing frame. Both must be reset together, or the index passes
					// 4 and paint reads past frameSequence.
					if (frameToggle) {
						if (frameIndex == frameSequence.length) frameIndex = 0;
						frameToggle = false;
					} else {
						frameToggle = true;
					}
				} else {
					// testa se um dos herois ultrapassou a seta final
					int i = (mapPixelWidth - 384);
					if (currentPlayer.x >= opponentPlayer.x) {
						if (currentPlayer.x >= i) {
							markerX = (short)(i + 80);
							markerVisible = true;
						}
					} else {
						if (opponentPlayer.x >= i) {
							markerX = (short)(i + 80);
							markerVisible = true;
						}
					}
				}
				
				// verifica se um heroi chegou ao fim do mapa
				if (currentPlayer.x + currentPlayer.screenX + currentPlayer.frameWidths[0] + 192 >= mapPixelWidth) {
					// If the current player arrives first, playerFinished moves to state 2. If the
					// opponent arrives first, state 5 drives the current player to the end, state
					// 6 plays the opponent's finish, and then state 7 follows.
					playerFinished();
				} else if (opponentPlayer.x + opponentPlayer.screenX + opponentPlayer.frameWidths[0] + 192 >= mapPixelWidth) {
					// posiciona o oponente no fim do mapa
					opponentPlayer.x = (short)(mapPixelWidth - 192 - opponentPlayer.screenX);
					markerX = (short)(opponentPlayer.x + 64);
					state = 5;
					
					// deixa o heroi que chegou por ultimo parado
					currentPlayer.state = 0;
					currentPlayer.stepY = 0;
					currentPlayer.animId = currentPlayer.animIds[0];
					currentPlayer.frameTimer = currentPlayer.animDurations[0];
					currentPlayer.frame = 0;
					currentPlayer.sinkDelayEnd = 0;
					currentPlayer.sinkDepth = 0;
					currentPlayer.idle = false;
					currentPlayer.stunned = true;
					currentPlayer.moveMode = 4;
					currentPlayer.targetMode = 4;
					currentPlayer.speed = 16;
					
					// apaga todos os itens que podem ser tratados durante o jogo
					currentPlayer.pickTarget = -1;
					opponentPlayer.pickTarget = -1;
					// Sprites and item arrays are dropped here, so paintSprite and spriteTypes
					// must not be used after state 0. paint reads them only in states 0 and 1.
					for (int i = 0; i < sprites.length; i++) sprites[i] = null;
					sprites = null;
					spriteTypes = null;
					itemType = null;
					itemColumn = null;
					itemLane = null;
					itemActive = null;
				}
				break;
			case 1:
				long now = System.currentTimeMillis();
				
				markerX += 16;
				
				// controla a animacao do indicador do chegada
				frameIndex++;
				if (frameToggle) {
					if (frameIndex == frameSequence.length) frameIndex = 0;
					frameToggle = false;
				} else {
					frameToggle = true;
				}
				// The marker slides 16 pixels per frame. At 176 it is hidden and moved to
				// mapPixelWidth - 352.
				if (markerX >= 176) {
					markerVisible = false;
					markerX = (short)(mapPixelWidth - 352);
				}
				
				// verifica se a tarefa de contagem regressiva deve ser processada
				if (GameCanvas.screenState != 14) {
					if (now >= deadline) {
						// After the 500 ms start delay the count drops every 550 ms, showing 3, 2,
						// 1 and 0. The race starts at -1, about 2150 ms after the last startLevel
						// step.
						countdown--;
						deadline = (now + 550);
					}
					if (countdown < 0) {
						// inicia a corrida
						markerVisible = false;
						markerX = (short)(mapPixelWidth - 352);
						currentPlayer.targetMode = 2;
						opponentPlayer.targetMode = 3;
						state = 0;
					}
					break;
				} else {
					// While screenState is 14 the deadline keeps moving forward, so the countdown
					// holds where it is.
					deadline = (now + 550);
				}
			break;
			case 2:
				if (currentPlayer.update()) {
					if (level == 10) {
						if (!GameCanvas.inputLocked) {
							GameCanvas.startLevel = 0;
							GameCanvas.startScore = 0;
							GameCanvas.maxLevel = 10;
						}
						state = 4;
					} else {
						if (!GameCanvas.inputLocked) {
							GameCanvas.startLevel = (byte)(level + 1);
							GameCanvas.startScore = score;
							GameCanvas.pendingAction = GameCanvas.STAGE;
						}
						if (level > GameCanvas.maxLevel) GameCanvas.maxLevel = level;
						state = 3;
					}
					Resources.saveState();
				}
			break;
			case 3:
				if ((inputFlags & 0x1000) != 0) {
					inputFlags &= ~0x1000;
					if (GameCanvas.inputLocked) GameCanvas.checkHighScore(0, false);
					else GameCanvas.nextStage(score);
				}
			break;
			case 4:
				if (!GameCanvas.inputLocked) GameCanvas.bonusUnlocked = true;
			// State 4 falls through: it sets bonusUnlocked on every frame, then handles the
			// confirm key like state 7.
			case 7:
				if ((inputFlags & 0x1000) != 0) {
					inputFlags &= ~0x1000;
					if (GameCanvas.inputLocked) GameCanvas.checkHighScore(0, false);
					else GameCanvas.checkHighScore(score, transitionDone);
				}
			break;
			case 5:
				// movimenta o heroi ate o fim do mapa
				currentPlayer.update();
				
				if (currentPlayer.x + currentPlayer.screenX + currentPlayer.frameWidths[0] + 192 >= mapPixelWidth) {
					opponentPlayer.y = (mapViewY + 58 - (opponentPlayer.riseY + opponentPlayer.rampY));
					
					// libera memoria que nao e' mais utilizada
					tileXs = null;
					tileFlags = null;
					iconOverlay = null;
					buttonImage = null;
					counterFrame = null;
					blockImage = null;
					System.gc();
					
					state = 6;
					opponentPlayer.startFinish();
				}
			break;
			case 6:
				// aguarda o oponente concluir sua movimentacao
				if (opponentPlayer.update()) {
					transitionDone = true;
					state = 7;
				}
			break;
			default:
		}
	}
	
	protected static final void playerFinished() {
		currentPlayer.x = (short)(mapPixelWidth - 192 - currentPlayer.screenX);
		markerX = (short)(currentPlayer.x + 64);
		
		// libera memoria que nao e' mais utilizada
		tileXs = null;
		tileFlags = null;
		
		// apaga todos os itens que podem ser tratados durante o jogo
		currentPlayer.pickTarget = -1;
		opponentPlayer.pickTarget = -1;
		for (int i = 0; i < sprites.length; i++) sprites[i] = null;
		sprites = null;
		spriteTypes = null;
		itemType = null;
		itemColumn = null;
		itemLane = null;
		itemActive = null;
		iconOverlay = null;
		buttonImage = null;
		counterFrame = null;
		blockImage = null;
		System.gc();
		
		currentPlayer.startFinish();
		state = 2;
	}

	protected static final void paint(Graphics g) {
		int offsetY, i, j;
		// cameraY is half the sum of cameraRiseY and cameraRampY. The background baseline sits at
		// 168 + cameraY, but no lower than 184 once cameraY passes 16.
		int cameraY = ((cameraRiseY + cameraRampY) >> 1);
		
		// preenche a cor de fundo e desenha o ceu
		g.setColor(skyColor);
		offsetY = 168;
		if (bgImage == null) offsetY = 220;
		g.fillRect(0, 0, 176, offsetY);
		
		for (i = 4; i >= 0; i--) {
			if (particleFlag[i]) {
				g.drawImage(particleImage, particleX[i], particleY[i], 20);
			}
		}
		
		if (bgImage != null) {
			// carrega a posicao inicial do cenario
			offsetY = bgOffset;
			
			// prepara a posicao vertical que devera ser usada no posicionamento do cenario
			i = 168 + cameraY;
			if (cameraY > 16) i = 184;
			
			// se a fase exibir uma imagem no fundo
			if (bgImage != null) {
				// restringe o desenho a area do cenario
				j = (bgImage != null) ? bgImage.getHeight() : 80;
				g.setClip(0, i - j, 176, j);
				
				// exibe a imagem repetidas vezes para possibilitar o scroll
				g.drawImage(bgImage, offsetY, i, 36);
				g.drawImage(bgImage, offsetY + 176, i, 36);
				j = 220 - i;
				
				// define a cor de fundo
				g.setColor(groundColor);
				
				// preenche a area abaixo do cenario
				g.setClip(0, i, 176, j);
				g.fillRect(0, i, 176, j);
			} else {
				g.setClip(0, i - 80, 176, 80);
				g.fillRect(0, i, 176, 80);
			}
		}
		
		// quantos blocos serao exibidos a esquerda e a posicao inicial
		i = (currentPlayer.x / 16);
		offsetY = -(currentPlayer.x % 16);
		int countX = i + 11;
		countX++;
		
		// exibe os blocos visiveis
		int mapY = mapViewY - mapTop;
		j = 214;
		// Counts rows from the map top down to y 214, rounded up. With mapY 150 that is 64 pixels,
		// or 4 rows. The row index used below must stay under mapRows.
		int countY = ((j - mapY) / 16);
		int tot = ((j - mapY) % 16);
		if (tot != 0) countY++;
		if (countY > mapRows) countY--;
		for (int x1 = i; x1 < countX; x1++) {
			// calcula a coordenada X do bloco
			int x2 = (offsetY + (((x1 - i) << 4)));
			
			// prepara a camada que cobre a area abaixo do cenario
			boolean clearFill = true;
			
			// percorre o mapa verticalmente e exibe os blocos visiveis
			for (int y1 = (countY - 1); y1 >= 0; y1--) {
				// obtem a indice do bloco que deve ser exibido
				tot = tileGrid[(y1 * mapColumns) + x1];
				boolean mirroredTile = false;
				// This is the same remapping as tileAt.
				if (tot >= tileKindCount) {
					tot -= (tileKindCount - 1);
					mirroredTile = true;
				}
				
				// calcula a coordenada Y do bloco
				int y2 = (mapY + (y1 << 4));
				if ((tileKinds[tot] & 0x80) != 0) {
					// Rows are walked bottom-up, so the first drawn tile of a column is its
					// lowest. The ground color is filled once, from that tile's top to the screen
					// bottom, and tiles are drawn over it.
					if (clearFill) {
						// cobre a area inferior com a cor do chao
						g.setClip(x2, y2, 16, 220 - y2);
						g.setColor(groundColor);
						g.fillRect(x2, y2, 16, 220 - y2);
						clearFill = false;
					}

					// exibe o bloco
					g.setClip(x2, y2, 16, 16);
					// The tileset is one column of 16x16 tiles, with kind k at y (k - 1) * 16. A
					// plain draw shifts the image up and lets the clip keep a single tile.
					if (mirroredTile) g.drawRegion(tileImage, 0, (tot - 1) << 4, 16, 16, Sprite.TRANS_MIRROR, x2, y2, 20);
					else g.drawImage(tileImage, x2, y2 - ((tot - 1) << 4), 20);
				}
			}
			
		}
		
		// exibe o contador de moedas
		if ((state == 0) || (state == 1)) {
			g.setClip(63, 5, 49, 21);
			g.drawImage(counterFrame, 63, 5, 20);
			if (currentPlayer.pickupCount > 0) g.drawImage(sprites[coinIndex], 66, 9, 20);
			if (currentPlayer.pickupCount > 1) g.drawImage(sprites[coinIndex], 74, 7, 20);
			if (currentPlayer.pickupCount > 2) g.drawImage(sprites[coinIndex], 82, 8, 20);
			if (currentPlayer.pickupCount > 3) g.drawImage(sprites[coinIndex], 90, 10, 20);
			if (currentPlayer.pickupCount > 4) g.drawImage(sprites[coinIndex], 98, 8, 20);
		}
		
		// exibe todos os itens ativos das colunas visiveis
		if (state == 0) {
			j = mapY + 8;
			for (int x1 = i; x1 < countX; x1++) {
				// calcula a coordenada X do bloco
				int x2 = (offsetY + ((x1 - i) << 4)) + 8;
				
				// percorre a lista de itens e exibe os que estao nesta coluna
				for (int k = 0; k < itemCount; k++) {
					// exibe o item se ele estiver ativo
					if ((itemActive[k]) && (itemColumn[k] == x1)) paintSprite(g, x2, j + (itemLane[k] << 4), itemType[k], itemFlipped[k]);
				}
			}
		}
		
		// exibe o sprite do item atualmente coletado
		if (state == 0) {
			boolean flip = false;
			if ((currentPlayer.pickTarget != -1) && (currentPlayer.pickX <= currentPlayer.x + 176)) {
				if (spriteTypes[currentPlayer.pickTarget] == 23) flip = true;
				paintSprite(g, currentPlayer.pickX - currentPlayer.x, currentPlayer.pickY - currentPlayer.pickRampY, currentPlayer.pickTarget, flip);
			}
			if ((opponentPlayer.pickTarget != -1) && (opponentPlayer.pickX <= currentPlayer.x + 220)) {
				flip = (spriteTypes[opponentPlayer.pickTarget] == 23);
				paintSprite(g, opponentPlayer.pickX - currentPlayer.x, opponentPlayer.pickY - opponentPlayer.pickRampY, opponentPlayer.pickTarget, flip);
			}
		}
		
		// exibe o sprite do heroi
		if ((state == 2) || (state == 3) || (state == 4)) {
			currentPlayer.paint(g);
		} else if ((state == 5) || (state == 6) || (state == 7)) {
			opponentPlayer.paint(g);
		} else {
			// The hero with the larger y is drawn last, and so on top. An opponent marked
			// offScreen is drawn first.
			if ((!opponentPlayer.offScreen) && (opponentPlayer.y >= currentPlayer.y)) {
				currentPlayer.paint(g);
				opponentPlayer.paint(g);
			} else {
				opponentPlayer.paint(g);
				currentPlayer.paint(g);
			}
		}
		
		// exibe a seta final
		if (markerVisible) {
			j = frameSequence[frameIndex];
			g.setClip(markerX - currentPlayer.x, markerBaseY - markerHeight[j], 22, markerHeight[j]);
			g.drawImage(markerImage, markerX - currentPlayer.x, markerBaseY - markerHeight[j] - markerLiftY[j], 20);
		}
		
		// exibe o botao para a tecla de acao
		if ((state == 0) || (state == 1)) {
			g.setClip(5, 5, 24, 24);
			g.drawImage(buttonImage, 5, 5, 20);
			if (currentPlayer.grabTarget != -1) {
				paintSprite(g, 17, 17, currentPlayer.grabTarget, false);
				switch (spriteTypes[currentPlayer.grabTarget]) {
					case 18: case 19: case 20: case 21: case 22: case 23: case 24:
						g.setClip(15, 4, 22, 18);
						g.drawImage(iconOverlay, 15, -14, 20);
						break;
					case 25: case 26: case 27: case 29: case 30:
						g.setClip(3, 12, 22, 18);
						g.drawImage(iconOverlay, 3, 12, 20);
						break;
					default :
						break;
				}
			}
		}
		
		// exibe a barra de progresso
		int left = 0;
		int right = left + 174;
		int top = 219;
		int bottom = top - 5;
		g.setClip(left, bottom, 176, 6);
		g.setColor(0);
		g.drawLine(left + 1, bottom, right, bottom);
		g.drawLine(left, top, right + 1, top);
		top--;
		bottom++;
		g.drawLine(left, bottom, left + 1, top);
		g.drawLine(right + 1, bottom, right + 1, top);
		j = -32;
		while (top >= bottom) {
			// Components are built from signed bytes, so a negative green or blue borrows from the
			// channel above it. setColor keeps only the low 24 bits. The four rows, from y 218 up
			// to 215, come out 0xDFEFF0, 0xC7D7D8, 0xAFBFC0 and 0x97A7A8.
			g.setColor((j << 16) + (((byte)(j + 16) << 8) + ((byte)(j + 16))));
			g.drawLine(left + 1, top, right, top);
			top--;
			// j steps from -32 to -56, -80 and -104; the byte casts keep it in signed byte range.
			j = (byte)((byte)(j + 16) - 40);
		}
		
		bottom -= 2;
		offsetY = 1;
		
		// desenha a posicao do jogador 1
		left = (offsetY + (174 * (currentPlayer.x) / mapPixelWidth));
		// setColor keeps only the low 24 bits, so the high byte here has no effect.
		g.setColor(0xff6e00a5);
		if (currentPlayer.isPlayerTwo) g.setColor(0xfff0a0d0);
		g.fillTriangle(left, bottom, left - ((220 - bottom) >> 1), 220, left + ((220 - bottom) >> 1), 220);
		
		// desenha a posicao do jogador 2
		left = (offsetY + (174 * (opponentPlayer.x) / mapPixelWidth));
		g.setColor(0xff6e00a5);
		if (opponentPlayer.isPlayerTwo) g.setColor(0xfff0a0d0);
		g.fillTriangle(left, bottom, left - ((220 - bottom) >> 1), 220, left + ((220 - bottom) >> 1), 220);
		
		// desenha a pontuacao
		Resources.drawTextRight(g, 0, score + "", 174, 5, 0xff0000);
		
		// exibe a dica enquanto o seu tempo nao expirar
		if (GameCanvas.hintsOn && (currentPlayer.grabHintEnd != 0)) {
			if (System.currentTimeMillis() > currentPlayer.grabHintEnd) currentPlayer.grabHintEnd = 0;
			else Resources.drawTextCentered(g, 0, Resources.strings[20], 88, 110, 0xff0000);
		}
		
		// exibe o contador regressivo
		if ((state == 1) && (GameCanvas.screenState != 14) && (GameCanvas.screenState != 20)) {
			g.setClip(0, 0, 176, 220);
			GameCanvas.fillOverlay(g, (176 - Resources.measureText(Resources.strings[16])) >> 1, 110 - Resources.charHeight + 2 - 0, Resources.measureText(Resources.strings[16]), Resources.charHeight + 2, 0x60000000);
			Resources.drawTextCentered(g, 0, Resources.strings[16], 88, 110 - g.getFont().getHeight() - 0, 0xff0000);
			GameCanvas.fillOverlay(g, (176 - Resources.measureText("" + countdown) - 2) >> 1, 110 + 0, Resources.measureText("" + countdown) + 2, Resources.charHeight + 2, 0x60000000);
			Resources.drawTextCentered(g, 0, "" + countdown, 88, 110 + 0, 0xff0000);
		}
		
		// obtem a altura real da fonte
		int lineH = (Resources.charHeight);
		int offset;
		
		// se a fase tiver sido concluida
		if ((state == 3) || (state == 7) || (state == 4)) {
			g.setClip(0, 0, 176, 220);
			
			// preenche a area de fundo com uma cor
			GameCanvas.fillOverlay(g, 0, 0, 176, 220, 0x60000000);
			
			offset = 5 + lineH;
			if (state == 3) {
				// exibe as mensagens e a quantidade de fases restantes
				Resources.drawTextCentered(g, 0, Resources.strings[52], 88, offset, 0xff0000);
				offset += (lineH << 1);
				Resources.drawTextCentered(g, 0, Resources.strings[53] + " " + (10 - level) + " " + Resources.strings[54], 88, offset, 0xff0000);
			}
			if (state == 7) {
				Resources.drawTextCentered(g, 0, Resources.strings[55], 88, offset, 0xff0000);
				offset += (lineH << 1);
				Resources.drawTextCentered(g, 0, Resources.strings[56], 88, offset, 0xff0000);
			}
			if (state == 4) {
				// exibe o texto final
				Resources.drawTextCentered(g, 0, Resources.strings[57], 88, offset, 0xff0000);
				offset += (lineH << 1);
				Resources.drawTextCentered(g, 0, Resources.strings[58], 88, offset, 0xff0000);
				offset += (lineH << 1);
				Resources.drawTextCentered(g, 0, Resources.strings[59], 88, offset, 0xff0000);
				offset += (lineH << 1);
				Resources.drawTextCentered(g, 0, Resources.strings[60], 88, offset, 0xff0000);
			}
			
			// desenha o texto do rodape
			Resources.drawText(g, 0, Resources.strings[9], 2, 220 - (lineH + 2), 0xff0000);
		}
		
		if (GameCanvas.showFps) {
			String fps = "FPS = " + GameCanvas.fpsValue;
			g.setClip(0, 0, g.getFont().stringWidth(fps) + 4, g.getFont().getHeight());
			g.setColor(0x00000000);
			g.fillRect(0, 0, g.getFont().stringWidth(fps) + 4, g.getFont().getHeight());
			g.setColor(0x00ffffff);
			g.drawString(fps, 1, 1, 20);
		}
	}
	
	/**
	 * Also clears linked, so the next startLevel links the heroes again. hero1 and hero2 are kept,
	 * so loadStep does not rebuild them.
	 */
	protected static final void dispose() {
		unloadLevel();
		currentPlayer = null;
		opponentPlayer = null;
		linked = false;
		iconOverlay = null;
		buttonImage = null;
		counterFrame = null;
		blockImage = null;
		System.gc();
		particleImage = null;
		particleX = null;
		particleY = null;
		particleType = null;
		particleFlag = null;
		Hero.finishImage = null;
		System.gc();
	}
	
	/**
	 * Most types are centred on x, y; the type picks the anchor and which part of a multi-frame
	 * image the clip shows. The clip is left set on return.
	 */
	protected static final void paintSprite(Graphics g, int x, int y, byte iconType, boolean flip) {
		switch (spriteTypes[iconType]) {
			case 0:
			case 1:
			case 9:
			case 14:
			case 17:
			case 19:
			case 21:
			case 22:
			case 24:
			case 26:
			case 27:
				x -= (sprites[iconType].getWidth() >> 1);
				y -= (sprites[iconType].getHeight() >> 1);
				g.setClip(x, y, sprites[iconType].getWidth(), sprites[iconType].getHeight());
				g.drawImage(sprites[iconType], x, y, 20);
				break;
			case 3:
				// Type 3 is anchored at its right-centre.
				x -= sprites[iconType].getWidth();
				y -= (sprites[iconType].getHeight() >> 1);
				g.setClip(x, y, sprites[iconType].getWidth(), sprites[iconType].getHeight());
				g.drawImage(sprites[iconType], x, y, 20);
				break;
			case 12:
				// Draws the image and a mirrored copy to its right, so x is the joint between
				// them.
				x -= sprites[iconType].getWidth();
				y -= (sprites[iconType].getHeight() >> 1);
				g.setClip(x, y, sprites[iconType].getWidth() << 1, sprites[iconType].getHeight());
				g.drawImage(sprites[iconType], x, y, 20);
				x += sprites[iconType].getWidth();
				g.drawRegion(sprites[iconType], 0, 0, sprites[iconType].getWidth(), sprites[iconType].getHeight(), Sprite.TRANS_MIRROR, x, y, 20);
				break;
			case 13:
				int flipX = -37;
				int flipY = 0;
				// bumpFlag, jumpFlag and kickFlag are reset to -1 after each draw, so a caller
				// that wants another frame sets them before every call. At -1, type 13 takes x, y
				// as the point 9, 19 inside its top-left; otherwise x, y is the top-left.
				if (bumpFlag == -1) {
					x -= 9;
					y -= 19;
				} else {
					if (bumpFlag == 1) flipY = -4;
				}
				g.setClip(x, y, 37, 19);
				g.drawImage(sprites[iconType], x, y, 20);
				x += 3;
				y += 19;
				g.setClip(x, y, 10, 4);
				g.drawImage(sprites[iconType], x + flipX, y + flipY, 20);
				x -= 3;
				x += 26;
				g.setClip(x, y, 10, 4);
				g.drawImage(sprites[iconType], x + flipX, y + flipY, 20);
				bumpFlag = -1;
				break;
			case 15:
				x -= 17;
				y -= 5;
				g.setClip(x, y, 34, 10);
				g.drawImage(sprites[iconType], x, y, 20);
				if (jumpFlag == 1) {
					g.setClip(x + 6, y + 6, 3, 3);
					g.drawImage(sprites[iconType], x - 34 + 6, y + 6, 20);
					g.setClip(x + 26, y + 6, 3, 3);
					g.drawImage(sprites[iconType], x - 34 + 26, y + 6, 20);
				}
				jumpFlag = -1;
				break;
			case 16:
			case 18:
				// A flipped type 18 draws the frame of the sprite at bumpIndex chosen by
				// flipFrame. That is the current player's flipFrame when its state is 6, otherwise
				// the opponent's. The rest of the case is skipped.
				if (spriteTypes[iconType] == 18) {
					if (flip) {
						y -= 31;
						g.setClip(x, y, 23, 34);
						Hero hero = opponentPlayer;
						if (currentPlayer.state == 6) hero = currentPlayer;
						switch (hero.flipFrame) {
							case 0:
								x -= 11;
								g.drawImage(sprites[bumpIndex], x, y, 20);
								break;
							case 1:
								x -= 11;
								g.drawImage(sprites[bumpIndex], x - 23, y, 20);
								break;
							case 2:
								g.drawRegion(sprites[bumpIndex], 11, 0, 23, 34, Sprite.TRANS_MIRROR, x, y, 20);
								break;
							default:
						}
						break;
					}
					x -= 5;
					y -= 8;
					g.setClip(x, y, 11, 16);
					g.drawImage(sprites[iconType], x, y, 20);
				}
				
				if (spriteTypes[iconType] == 16) {
					if (kickFlag == -1) {
						x -= 8;
						y -= 7;
					}
					g.setClip(x, y, 33, 14);
					g.drawImage(sprites[iconType], x, y, 20);
					if (kickFlag == -1) break;
					
					x -= 14;
					g.setClip(x, y, 14, 14);
					x -= (33 + (14 * kickFlag));
					g.drawImage(sprites[iconType], x, y, 20);
					kickFlag = -1;
				}
				break;
			case 20:
				x -= 9;
				y -= 6;
				g.setClip(x, y, 19, 13);
				if (flip) {
					// Every 20 flipped draws, the next of 4 frames, stacked 13 pixels apart, is
					// shown.
					spinTimer++;
					if (spinTimer >= 20) {
						spinTimer = 0; 
						spinFrame++;
						if (spinFrame >= 4) spinFrame = 0;
					}
					g.drawImage(sprites[iconType], x, y - (spinFrame * 13), 20);
				} else {
					g.drawImage(sprites[iconType], x, y, 20);
				}
				break;
			case 23:
				x -= 11;
				y -= 8;
				g.setClip(x, y, 22, 16);
				if (flip) {
					// Two frames 16 pixels apart, switching every 20 flipped draws.
					blinkTimer++;
					if (blinkTimer >= 20) {
						blinkTimer = 0; 
						blinkFrame++;
						if (blinkFrame >= 2) blinkFrame = 0;
					}
					if (blinkFrame == 0) {
						g.drawImage(sprites[iconType], x, y, 20);
					} else {
						g.drawImage(sprites[iconType], x, y - (2 * 8), 20);
					}
				} else {
					g.drawImage(sprites[iconType], x, y, 20);
				}
				break;
			case 25:
				// The image holds two frames side by side; the clip shows half its width, and flip
				// shifts the image to show the right half. For a 40-pixel image, x moves back 10
				// and the clip is 20 wide.
				x -= (sprites[iconType].getWidth() >> 2);
				y -= (sprites[iconType].getHeight() >> 1);
				g.setClip(x, y, sprites[iconType].getWidth() >> 1, sprites[iconType].getHeight());
				if (flip) x -= (sprites[iconType].getWidth() >> 1);
				g.drawImage(sprites[iconType], x, y, 20);
				break;
			case 29:
				if (flip) {
					x -= (12 - 1);
					y -= (6);
					g.setClip(x, y, 44, 12);
					y -= (13);
					// Rotated by 270 degrees, the 12x44 region is drawn 44 wide and 12 high.
					g.drawRegion(sprites[iconType], 13, 0, 12, 44, Sprite.TRANS_ROT270, x, y, 20);
				} else {
					x -= (12 - 6);
					y -= (33 + 0);
					g.setClip(x, y, 12 + 1, 44);
					g.drawImage(sprites[iconType], x, y, 20);
				}
				break;
			case 30:
				x -= (sprites[iconType].getWidth() >> 1);
				// Flipped shows the image below its top 14 rows; otherwise only those 14 rows.
				if (flip) {
					y += (16);
					y -= (sprites[iconType].getHeight() - 14);
					g.setClip(x, y, sprites[iconType].getWidth(), sprites[iconType].getHeight() - 14);
					y -= 14;
				} else {
					y -= 7;
					g.setClip(x, y, sprites[iconType].getWidth(), 14);
				}
				g.drawImage(sprites[iconType], x, y, 20);
				break;
			default:
		}
	}
	
	protected static final void paintBlock(Graphics g, int x, int y, byte index) {
		// blockImage is a row of 32x32 frames, and index selects one by shifting the image left.
		g.setClip(x, y, 32, 32);
		g.drawImage(blockImage, x - (index << 5), y, 20);
	}

// ********
// Map Load
// ********

	private static final void initLevel(int level) {
		loadLevel(level);
		mapPixelWidth = (short)(mapColumns << 4);
		mapViewY = 150;
		cameraRiseY = 0;
		cameraRampY = 0;
		cameraSlope = 0;
		cameraSlopeX = 0;
	}

	private static final void loadLevel(int level) {
		// Any failure while reading is swallowed, leaving the fields loaded up to that point.
		try {
			// carrega o cenario
			Resources.reader = new DataInputStream(Class.forName("PP").getResourceAsStream("/m" + level + ".bin"));
			String imageName1 = Resources.reader.readUTF();
			String imageName2 = Resources.reader.readUTF();
			skyColor = Resources.reader.readInt();
			groundColor = Resources.reader.readInt();
			if ((imageName1 != null) && (imageName2 != null) && (!imageName1.equals("")) && (!imageName2.equals(""))) {
				bgImage = Resources.loadImageParts(imageName1, imageName2);
			}
			imageName1 = null;
			imageName2 = null;
			System.gc();
			
			// carrega o tileset do cenario
			tileImage = Resources.loadImageParts(Resources.reader.readUTF(), Resources.reader.readUTF());
			imageName1 = null;
			imageName2 = null;
			System.gc();
			
			// carrega o mapeamento de tiles do cenario
			Resources.reader.readByte(); // ignorado
			Resources.reader.readByte(); // ignorado
			tileKindCount = Resources.reader.readShort(); // quantidadeTipos
			mapTop = (short)(Resources.reader.readByte() << 4);
			tileKinds = new byte[tileKindCount];
			for (int i = 0; i < tileKindCount; i++) tileKinds[i] = Resources.reader.readByte();
			System.gc();
			
			// carrega os destaques de colunas do cenario
			byte highlightCount = Resources.reader.readByte();
			short[] objectColumns = new short[highlightCount];
			short[] objectFlags = new short[highlightCount];
			for (int i = 0; i < highlightCount; i++) {
				objectColumns[i] = Resources.reader.readShort(); // coluna
				objectFlags[i] = Resources.reader.readShort(); // destaques
			}
			System.gc();

			// carrega os sprites que estao dentro da fase
			spriteCount = Resources.reader.readByte();
			spriteTypes = new byte[spriteCount];
			sprites = new Image[spriteCount];
			for (byte i = 0; i < spriteCount; i++) {
				spriteTypes[i] = Resources.reader.readByte();
				// The sprite type also names its image file. If no sprite has type 17, 18 or 26,
				// the matching index keeps its previous value.
				sprites[i] = Resources.loadImage("/" + spriteTypes[i]);
				// identifica os indices dos items que serao sempre utilizados
				if (spriteTypes[i] == 17) coinIndex = i;
				if (spriteTypes[i] == 18) bumpIndex = i;
				if (spriteTypes[i] == 26) flagIndex = i;
			}
			System.gc();

			// carrega os itens com que os jogadores poderao interagir
			GameScene.itemCount = Resources.reader.readByte();
			// The item arrays get 10 slots past itemCount; only the first itemCount are filled
			// here.
			itemType = new byte[itemCount + 10];
			itemColumn = new short[itemCount + 10];
			itemLane = new byte[itemCount + 10];
			itemActive = new boolean[itemCount + 10];
			itemFlipped = new boolean[itemCount + 10];
			for (int i = 0; i < itemCount; i++) {
				itemType[i] = Resources.reader.readByte();
				itemColumn[i] = Resources.reader.readShort();
				itemLane[i] = Resources.reader.readByte();
				itemActive[i] = true;
				itemFlipped[i] = false;
			}
			System.gc();
			
			// carrega a distribuicao dos tiles do cenario
			imageName1 = Resources.reader.readUTF();
			Resources.reader.close();
			Resources.reader = null;
			System.gc();
			
			Resources.reader = new DataInputStream(Class.forName("PP").getResourceAsStream(imageName1));
			mapColumns = Resources.reader.readShort();
			mapRows = (short)Resources.reader.readByte();
			int totalTiles = (mapColumns * mapRows);
			// The grid is row-major, with mapRows rows of mapColumns bytes; column c of row r is
			// at r * mapColumns + c.
			tileGrid = new byte[totalTiles];
			for (int i = 0; i < totalTiles; i++) {
				tileGrid[i] = Resources.reader.readByte();
			}
			System.gc();
			
			// carrega a lista de destaques da distribuicao de tiles
			byte gridHighlightCount = Resources.reader.readByte();
			short[] columns = new short[gridHighlightCount];
			short[] flags = new short[gridHighlightCount];
			for (int i = 0; i < gridHighlightCount; i++) {
				columns[i] = Resources.reader.readShort(); // coluna
				flags[i] = Resources.reader.readShort(); // destaques
			}
			System.gc();
			
			Resources.reader.close();
			Resources.reader = null;
			System.gc();
			
			tileEntryCount = (byte)(objectColumns.length + gridHighlightCount);
			tileXs = new short[tileEntryCount];
			tileFlags = new short[tileEntryCount];
			byte newCount = 0;
			// Merges both highlight lists per column: the first grid entry for the column is OR'd
			// with the first level entry. Column 5 with 0x01 and 0x04 gets 0x05. Only non-zero
			// columns are kept, in ascending column order.
			for (short column = 0; column < mapColumns; column++) {
				// localiza a flag da coluna, caso exista
				short cflag = 0;
				for (int j = 0; j < gridHighlightCount; j++) {
					if (columns[j] == column) {
						cflag = flags[j];
						break;
					}
				}
				// por fim, localiza os destaques feitos com objetos
				for (int j = 0; j < objectColumns.length; j++) {
					if (objectColumns[j] == column) {
						cflag |= objectFlags[j];
						break;
					}
				}
				// caso tenha destaque na coluna, entao adiciona uma entrada na lista de destaques
				if (cflag != 0) {
					tileXs[newCount] = column;
					tileFlags[newCount] = cflag;
					newCount++;
				}
			}
			// atualiza a quantidade de destaques da lista
			tileEntryCount = newCount;
			System.gc();
			
			imageName1 = null;
			imageName2 = null;
			objectColumns = null;
			objectFlags = null;
			columns = null;
			flags = null;
			System.gc();
		} catch(Throwable _ex) {
			
		}
	}
	
	/**
	 * Clears started, so the next startLevel loads the map again.
	 */
	private static final void unloadLevel() {
		bgImage = null;
		tileImage = null;
		tileKinds = null;
		started = false;
		tileXs = null;
		tileFlags = null;
		spriteTypes = null;
		if (sprites != null) {
			for (int i = 0; i < spriteCount; i++) sprites[i] = null;
			sprites = null;
		}
		itemType = null;
		itemColumn = null;
		itemLane = null;
		itemActive = null;
		tileGrid = null;
		System.gc();
	}
	
	/**
	 * Rows outside the map are clamped to the top or bottom row, but the column is not, so x must
	 * lie from 0 to mapPixelWidth - 1.
	 */
	protected static final byte tileAt(int x, int y) {
		int tileRow = y / 16;
		if (tileRow >= mapRows) tileRow = mapRows - 1;
		else if (tileRow < 0) tileRow = 0;
		int infoIndex = tileGrid[(tileRow * mapColumns) + (x / 16)];
		// Grid values at or above tileKindCount name a kind counted from one, and paint draws them
		// mirrored. With 10 kinds, a stored 12 reads kind 3.
		if (infoIndex >= tileKindCount) infoIndex -= (tileKindCount - 1);
		return tileKinds[infoIndex];
	}

	protected static final int randomBelow(int upperExclusive) {
		return instance.nextInt(upperExclusive);
	}

	/**
	 * Keeps the contract of Random.nextInt(int): it returns 0 to paramInt - 1 and throws for zero
	 * or less, so randomBelow callers must pass a positive bound.
	 */
	public final int nextInt(int paramInt) {
		if (paramInt <= 0) throw new IllegalArgumentException("n must be positive");
		// For a power of two the top bits of next(31) are scaled down. For paramInt 4, (4 * j) >>
		// 31 maps 0..2^31-1 onto 0..3.
		if ((paramInt & -paramInt) == paramInt) return (int)((paramInt * (long)next(31)) >> 31);
		
		int i;
		int j;
		// Rejection keeps the result unbiased: the sum overflows to negative only when j falls in
		// the last incomplete block of 2^31. For paramInt 100, 2^31 mod 100 is 48, so every j from
		// 2147483600 upward is drawn again.
		do {
			j = next(31);
			i = j % paramInt;
		} while (j - i + (paramInt - 1) < 0);
		
		return i;
	}
}
