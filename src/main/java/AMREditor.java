import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Each operation reads the whole input into memory, works on 32-byte blocks after the 6-byte
 * header and writes to the input path plus ".amr". Exceptions are swallowed, so failures show no
 * message.
 */
public class AMREditor extends MIDlet implements CommandListener {
	// Данные для mediacapture
	Player player;
	RecordControl recordControl;
	VideoControl videoControl;
	ByteArrayOutputStream recordBuffer;
	// Другие данные
	String filepath = "";
	/**
	 * srcPos and dstPos are shared by every operation, so each one resets them before its loops.
	 * start and end are shadowed by locals in cut and speed.
	 */
	int srcPos = 0, dstPos = 0, echoOffset = 0, repeats = 0, start = 0, hold = 0, end = 0, counter = 0, size = 0;
	String def = "file:///C:/music/.amr";
	// Команды
	Command Ok, cancel, exit, cap, stop;
	// Поля
	TextField pathField, speedField, strengthField, startField, endField, secondPathField;
	// Формы
	Form mainForm, recordForm;
	// Очищает формы, сбрасывает путь и заново добавляет команды
	public void df() {
		mainForm.deleteAll();
		recordForm.deleteAll();
		// Restores the default path, which the 3gp item replaces with a video path.
		pathField.setString(def);
		mainForm.removeCommand(Ok);
		mainForm.removeCommand(cancel);
		mainForm.removeCommand(cap);
		mainForm.addCommand(Ok);
		mainForm.addCommand(cancel);
		mainForm.addCommand(cap);
	}
	// Списки
	List menuList;
	// Некоторые нужные данные
	Display display = Display.getDisplay(this);
	
    public void startApp() {
    	// Инициализация полей
    	pathField = new TextField("Путь к файлу", def, 256, TextField.ANY);
    	secondPathField = new TextField("Путь кo 2 файлу", def, 256, TextField.ANY);
    	// NUMERIC with two characters allows -9 to 99; a negative speed selects slowdown.
    	strengthField = new TextField("Сила эффекта", "2", 2, TextField.NUMERIC);
    	speedField = new TextField("Скорость", "2", 2, TextField.NUMERIC);
    	startField = new TextField("Начало", "", 8, TextField.NUMERIC);
    	endField = new TextField("Конец", "", 8, TextField.NUMERIC);
        // Инициализация команд
        Ok = new Command("Ok", Command.SCREEN, 0);
        stop = new Command("Стоп", Command.SCREEN, 0);
        exit = new Command("Выход", Command.SCREEN, 1);
        cap = new Command("Запись", Command.SCREEN, 2);
        cancel = new Command("Назад", Command.SCREEN, 1);
        // Инициализация форм
        mainForm = new Form("");
        mainForm.setCommandListener(this);
        recordForm = new Form("Запись");
        recordForm.addCommand(stop);
        recordForm.setCommandListener(this);
        // Инициализация списков
		String items[] = {"Изменить скорость", "Запись задом наперед", "Эхо", "Смешать", "Вырезать", "Склеить", "Извлечь из 3gp", "О программе"};
        // Item positions are the indices tested in commandAction, so reordering the array changes
        // which operation each item and each Ok runs.
        menuList = new List("Меню", List.IMPLICIT, items, null);
        menuList.addCommand(exit);
        menuList.setCommandListener(this);
	 	display.setCurrent(menuList);
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }
    
	/**
	 * Ok is dispatched by the list's current selection, not by the form shown, and all file work
	 * runs inside this callback.
	 */
	public void commandAction(Command c, Displayable disp) {
		// Вход в подменю
		if (c == List.SELECT_COMMAND) {
			switch (menuList.getSelectedIndex()) {
				case 0: {
					df();
					mainForm.append(pathField);
					mainForm.append(speedField);
					display.setCurrent(mainForm);
					break;
				}
				case 1: {
					df();
					mainForm.append(pathField);
				 	display.setCurrent(mainForm);
				 	break;
				}
				case 2: {
					df();
					mainForm.append(pathField);
					mainForm.append(strengthField);
					display.setCurrent(mainForm);
					break;
				}
				case 3: {
					df();
					mainForm.append(pathField);
					mainForm.append(secondPathField);
					display.setCurrent(mainForm);
					break;
				}
				case 4: {
					df();
					mainForm.append(pathField);
					mainForm.append(startField);
					mainForm.append(endField);
					display.setCurrent(mainForm);
					break;
				}
				case 5: {
					df();
					mainForm.append(pathField);
					mainForm.append(secondPathField);
					display.setCurrent(mainForm);
					break;
				}
				case 6: {
					df();
					pathField.setString("file:///C:/videos/.3gp");
					mainForm.append(pathField);
					display.setCurrent(mainForm);
					break;
				}
				case 7: {
					df();
					mainForm.addCommand(cancel);
					mainForm.append("AMREditor - программа для применения различных эффектов к amr-файлам.\nАвтор программы: Developer (forum.example) aka Разработчик (portal.example, team.example), 2010.");
					display.setCurrent(mainForm);
				break;
				}
			}
		} 
		// Выход из программы
    	if (c == exit) {
    		notifyDestroyed();
    	}
    	// Выход из подменю
    	if (c == cancel) {
    		display.setCurrent(menuList);
    		df();
    	}
    	// Извлечение аудио из видео
    	if (c == Ok && menuList.getSelectedIndex() == 6) {
    		byte []buffer = new byte[1];
    		filepath = pathField.getString();
    		int writePos = 0, length = 0, len = 0;
    		OutputStream target = null;
    		DataInputStream source = null;
    		FileConnection fileOne = null, fileTwo = null;
    		// Вычисляем длительность в байтах. То есть количество кадров * 32
    		try {
				player = Manager.createPlayer(filepath);
				player.realize();
				videoControl = (VideoControl) player.getControl("VideoControl");
				// getDuration is in microseconds, so 10 s gives 10,000,000 * 16 / 10,000 = 16,000
				// bytes, i.e. 500 blocks of 32. An unknown duration (-1) gives 0.
				len = (int) (player.getDuration() * 16 / 10000);
				player.close();
				player.deallocate();
				System.gc();
				Thread.sleep(500);
			} catch (Exception e) {
			}
			// Теперь создаём массив-приёмник с правильной длиной
			byte []bufferS = new byte[len + 38];
			try {	
				fileOne = (FileConnection) Connector.open(filepath, Connector.READ);
				// Output is the input path plus ".amr" (video.3gp gives video.3gp.amr). create()
				// throws if that file exists, so a second run on the same input writes nothing.
				fileTwo = (FileConnection) Connector.open(filepath + ".amr", Connector.WRITE);
				length = (int) fileOne.fileSize();
				fileTwo.create();
				target = fileTwo.openDataOutputStream(); 
				source = fileOne.openDataInputStream();
				buffer = new byte[length];
				byte []header = {35, 33, 65, 77, 82, 10}; // Заголовок amr-файла: "#!AMR\n"
				source.readFully(buffer);
				// Записываем в приёмник заголовок
				for (int i = 0;i < 6;i++) {
					bufferS[i] = header[i];
				}
				int writeFrame = 0, knownFrame = 0;
				// Копируем кадры по такому алгоритму:
				// Ищем начало кадра, то есть байт 60 (0x3c), за которым через 32 байта снова 60.
				// Копируем подряд идущие кадры. Повторяем, пока не закончатся кадры
				int i = 0;
				while (i < length) {
					// Scans forward until it finds a frame start other than the last copied run;
					// knownFrame == writeFrame means nothing new has been found yet.
					while (knownFrame == writeFrame) {
						// Проверка на верный ли это кадр
						if (buffer[i] == 60 && buffer[i + 32] == 60) {
							knownFrame = i;
						}
						i++;
					}
					int q = knownFrame, cnt = 0;
					writeFrame = knownFrame;
					// Follows frame starts in 32-byte steps while the byte is still 60. cnt ends
					// at the last start of the run, and i is moved there, so the outer scan
					// resumes inside the run just copied.
					while (buffer[q] == 60) {
						cnt = q;
						q = q + 32;
						i = cnt;
					}
					// Копируем кадр
					for (int i2 = 0;i2 < cnt - knownFrame + 32;i2++) {
						if (writePos < len + 6) {
							bufferS[writePos + 6] = buffer[knownFrame + i2];
						}
						writePos++;
					}
				}
				// Закрываем соединения и освобождаем память
				fileOne.close();
				fileOne = null;
				fileTwo.close();
				fileTwo = null;
			} catch (Exception e) {
				// Whatever stage failed, the partly filled bufferS is still written below.
				counter = 0;
			}
			try {
				// Записываем в файл
				target.write(bufferS);
				bufferS = null;
				// The scan above ends by running past the buffer, so the files are closed here.
				target.close();
				source.close();
				fileOne.close();
				fileTwo.close();
			} catch (Exception e) {
			}
    	}
    	// Склеивание
    	if (c == Ok && menuList.getSelectedIndex() == 5) {
    		try {
	    		String str = "";
	    		String str2 = "";
				FileConnection fileTwo, secondFile;
				str = pathField.getString();
				str2 = secondPathField.getString();
				// Output is named after the first path. The first input is copied whole, then the
				// second without its 6-byte header.
				fileTwo = (FileConnection) Connector.open(str + ".amr", Connector.WRITE);
				secondFile = (FileConnection) Connector.open(str2, Connector.READ);
				fileTwo.create();
				OutputStream target = fileTwo.openDataOutputStream();
				FileConnection firstFile = (FileConnection) Connector.open(str, Connector.READ);
				// Теперь тривиальное копирование.
				// Для начала открываем всё что надо
				DataInputStream source = firstFile.openDataInputStream();
				DataInputStream source2 = secondFile.openDataInputStream();
				int length1 = (int) firstFile.fileSize();
				int length2 = (int) secondFile.fileSize();
				// Потом создаём массив и копируем в него первый файл
				byte []transfer1 = new byte[length1];
				source.readFully(transfer1);
				target.write(transfer1);
				transfer1 = null;
				// Теперь копируем второй
				byte []transfer2 = new byte[length2];
				source2.readFully(transfer2);
				target.write(transfer2, 6, length2 - 6);
				transfer2 = null;
				target.close();
				source.close();
				source2.close();
				// Закрываем соединения
				firstFile.close();
				firstFile = null;
				secondFile.close();
				secondFile = null;
				fileTwo.close();
				fileTwo = null;
				target = null;
			} catch (Exception e) {
			}
    	}
    	// Смешивание
     	if (c == Ok && menuList.getSelectedIndex() == 3) {
    		try {
	    		String str2 = "";
	    		str2 = secondPathField.getString();
				FileConnection firstFile, secondFile, target;
				filepath = pathField.getString();
				firstFile = (FileConnection) Connector.open(filepath, Connector.READ);
				//Создаём коннект к второму файлу
				secondFile = (FileConnection) Connector.open(str2, Connector.READ);
				target = (FileConnection) Connector.open(filepath + ".amr", Connector.WRITE);
				target.create();
				int length1 = (int) firstFile.fileSize();
				byte []buffer = new byte[length1];
				// Header plus half the data: 646 bytes give 6 + 320 = 326.
				byte []transfer = new byte[6 + (length1 - 6) / 2];
				DataInputStream source = firstFile.openDataInputStream();
				DataInputStream source2 = secondFile.openDataInputStream();
				OutputStream target2 = target.openDataOutputStream();
				source.readFully(buffer);
				// Из первого файла берём каждый второй блок по 32 байта
				for (int i = 0;i < 6;i++) {
					transfer[i] = buffer[i];
				}
				srcPos = 0;
				dstPos = 0;
				// Runs (length1 - 6) / 64 - 1 passes, 9 for a 646-byte file. Each pass skips 32
				// bytes and takes the next 32, so 288 bytes are kept.
				for (int i1 = 0;i1 < (length1 - 6) / 64 - 1;i1++) {
					srcPos = srcPos + 32;
					for (int j1 = 0;j1 < 32;j1++) {
						transfer[6 + dstPos] = buffer[6 + srcPos];
						srcPos++;
						dstPos++;
					}
				}
				buffer = null;
				// Закрываем первый файл и так же обрабатываем второй
				firstFile.close();
				firstFile = null;
				int length2 = (int) secondFile.fileSize();
				buffer = new byte[length2];
				byte []transfer2 = new byte[6 + (length2 - 6) / 2];
				source2.readFully(buffer);
				srcPos = 0;
				dstPos = 0;
				for (int i1 = 0;i1 < (length2 - 6) / 64 - 1;i1++) {
					srcPos = srcPos + 32;
					for (int j1 = 0;j1 < 32;j1++) {
						transfer2[6 + dstPos] = buffer[6 + srcPos];
						srcPos++;
						dstPos++;
					}
				}
				buffer = null;
				//Закрываем соединения
				secondFile.close();
				secondFile = null;
				// Длина результата - меньшая из длин файлов
				int len = length1;
				if (length1 > length2) {
					len = length2;
				}
				// Создаём массив
				byte []transfer3 = new byte[len];
				// Копируем заголовок
				for (int i = 0; i < 6; i++) {
					transfer3[i] = transfer[i];
				}
				// Чередуем блоки по 32 байта из обоих файлов
				int secondPos = 0;
				srcPos = 0;
				dstPos = 0;
				// Each pass writes 64 bytes, 32 from each file. With len 646 that is 9 passes and
				// 576 bytes after the header; the rest of transfer3 stays zero.
				for (int i = 0;i < (len - 6) / 64 - 1; i++) {
					for (int i1 = 0; i1 < 32; i1++) {
						transfer3[dstPos + 6] = transfer[srcPos + 6];
						srcPos++;
						dstPos++;
					}
					for (int i1 = 0; i1 < 32; i1++) {
						transfer3[dstPos + 6] = transfer2[secondPos + 6];
						secondPos++;
						dstPos++;
					}
				}
				transfer = null;
				transfer2 = null;
				target2.write(transfer3);
				target2.close();
				source.close();
				source2.close();
				// Закрываем соединения и освобождаем память. Массивы мы уже освободили.
				transfer3 = null;
				target2 = null;
				target.close();
				target = null;
			} catch (Exception e) {
			}
    	}
     	// Запись задом наперёд и эхо
    	if (c == Ok && (menuList.getSelectedIndex() == 1 || menuList.getSelectedIndex() == 2)) {
    		try {
				FileConnection fileTwo, fileOne;
				filepath = pathField.getString();
				fileTwo = (FileConnection) Connector.open(filepath, Connector.READ);
				fileOne = (FileConnection) Connector.open(filepath + ".amr", Connector.WRITE);
				fileOne.create();
				int length = (int) fileTwo.fileSize();
				byte []buffer = new byte[length];
				byte []bufferS = new byte[length]; // Создаём приёмник размером в начальный файл.
				DataInputStream source = fileTwo.openDataInputStream();
				OutputStream target = fileOne.openDataOutputStream();
				// Копируем всем известным способом
				source.readFully(buffer);
				for (int i = 0;i < 6;i++) {
					bufferS[i] = buffer[i];
				}
				// Если запись задом наперёд
				if (c == Ok && (menuList.getSelectedIndex() == 1)) {
					srcPos = 0;
					dstPos = 32;
					int blocks = (length - 6) / 32;
					for (int block = 0;block < blocks;block++) {
						for (int e = 0;e < 32;e++) {
							// Block k reads from byte length - 32 - 32k onward. With length 102
							// (header plus three blocks) the output takes bytes 70..101, then
							// 38..69, then 6..37, so the blocks are reversed but the bytes inside
							// each block keep their order.
							bufferS[srcPos + 6] = buffer[(length - dstPos) + srcPos];
							srcPos++;
						}
						dstPos = dstPos + 64; // Следующий блок берём на 32 байта ближе к началу файла
					}
				}
				if (c == Ok && menuList.getSelectedIndex() == 2) {
					// Получаем строку, переводим в число, иначе не работает
					int power = Integer.parseInt(strengthField.getString());
					srcPos = 0;
 					dstPos = 0;
 					// Каждый power-й блок по 64 байта повторяем power раз
					for (int i = 0; i < (length - 6) / (64 * power); i++) {
						for (int i2 = 0;i2 < power; i2++) {
							for (int i1 = 0; i1 < 64; i1++) {
								bufferS[dstPos + 6] = buffer[srcPos + 6];
								srcPos++;
								dstPos++;
							}
	 						srcPos = srcPos - 64;
						}
						srcPos = srcPos + (64 * power);
					}
				}
				// Записываем, освобождаем память, закрываем соединения.
				target.write(bufferS);
				target.close();
				source.close();
				buffer = null;
				bufferS = null;
				fileTwo.close();
				fileTwo = null;
				fileOne.close();
				fileOne = null;
			} catch (Exception e) {
			}
    	}
    	// Разрезание
    	if (c == Ok && menuList.getSelectedIndex() == 4) {
    		try {
	    		FileConnection fileTwo, fileOne;
				filepath = pathField.getString();
				int start = Integer.parseInt(startField.getString());
				// end becomes the output length in bytes, header included. start 100 and end 1100
				// give a 1000-byte file holding the header and source bytes 106..1099. An end not
				// above start fails on allocation or on the first write.
				int end = Integer.parseInt(endField.getString()) - start;
				fileOne = (FileConnection) Connector.open(filepath, Connector.READ);
				fileTwo = (FileConnection) Connector.open(filepath + ".amr", Connector.WRITE);
				fileTwo.create();
				int length = (int) fileOne.fileSize();
				byte []buffer = new byte[length];
				byte []bufferS = new byte[end];
				DataInputStream source = fileOne.openDataInputStream();
				OutputStream target = fileTwo.openDataOutputStream();
				source.readFully(buffer);
				// Теперь самое простое из всего, что было выше. Вырезаем кадровую информацию из файла
				// Просто копируем заголовок
				srcPos = 0;
				for (int i = 0;i < 6;i++) {
					bufferS[i] = buffer[i];
				}
				// Затем копируем данные, начиная со смещения start после заголовка
				for (int i = 0;i < end - 6;i++) {
					bufferS[srcPos + 6] = buffer[6 + srcPos + start];
					srcPos++;
				}
				// Пишем
				target.write(bufferS);
				// Ну и на всякий случай освобождаем всю занятую память
				buffer = null;
				bufferS = null;
				target.close();
				source.close();
				source = null;
				target = null;
				fileOne.close();
				fileOne = null;
				fileTwo.close();
				fileTwo = null;
			} catch (Exception e) {
			}
    	}
    	// Изменение скорости
    	if (c == Ok && menuList.getSelectedIndex() == 0) {
    		srcPos = 0;
			dstPos = 0;
    		try {
	    		FileConnection fileTwo, fileOne;
				filepath = pathField.getString();
				fileTwo = (FileConnection) Connector.open(filepath, Connector.READ);
				fileOne = (FileConnection) Connector.open(filepath + ".amr", Connector.WRITE);
				fileOne.create();
				int length = (int) fileTwo.fileSize();
				// Получаем скорость
				int speed = Integer.parseInt(speedField.getString());
				int end = 0;
				// Если скорость больше 0 (то есть ускорение)
				if (speed > 0) {
					// Output is the header plus 1/speed of the data: length 646 at speed 2 gives
					// 326 bytes.
					end = ((length - 6) / speed) + 6;
				}
				// Иначе, то есть скорость меньше 0 - замедление
				if (speed < 0) {
					// Slowdown multiplies the data length: 646 bytes at speed -2 give 1286.
					end = ((length - 6) * speed * -1) + 6;
				}
				// Создаём буферы
				byte []buffer = new byte[length];
				byte []bufferS = new byte[end];
				DataInputStream source = fileTwo.openDataInputStream();
				OutputStream target = fileOne.openDataOutputStream();
				source.readFully(buffer);
				// Копируем заголовок
				for (int i = 0;i < 6;i++) {
					bufferS[i] = buffer[i];
				}
				// Здесь мы изменяем скорость amr-файла.
				// При ускорении алгоритм простой - пропускаем несколько блоков, читаем один.
				// При замедлении каждый блок повторяем -speed раз.
				if (speed > 0) {
					int size = (length - 6) / (32 * speed);
					for (int block = 0;block < size - 1;block++) {
						// Skips speed - 1 blocks, then copies one. With speed 2 and 646 bytes that
						// is 9 passes and 288 bytes; the rest of bufferS stays zero.
						srcPos = srcPos + (32 * (speed - 1));
						for (int index = 0;index < 32;index++) {
							bufferS[dstPos + 6] = buffer[srcPos + 6];
							srcPos++;
							dstPos++;
						}
					}
				}
				if (speed < 0) {
					int factor = (speed * -1);
					// Starts at 1 and stops one short, so for 646 bytes 18 of the 20 blocks are
					// copied, each factor times.
					for (int block = 1;block < ((length - 6) / 32) - 1;block++) {	
						for (int repeat = 0;repeat < factor;repeat++) {
							for (int index = 1;index < 33;index++) {
								bufferS[dstPos + 6] = buffer[srcPos + 6];
								srcPos = srcPos + 1;
								dstPos = dstPos + 1;
							}
							// Steps back to repeat the same 32 bytes; the outer step then moves on
							// to the next block.
							srcPos = srcPos - 32;
						}
						srcPos = srcPos + 32;
					}
				}
				// Записываем и освобождаем память и соединения, выходим.
				target.write(bufferS);
				target.close();
				source.close();
				buffer = null;
				bufferS = null;
				fileTwo.close();
				fileTwo = null;
				fileOne.close();
				fileOne = null;
			} catch (Exception e) {
			} 	
    	}
    	// Запись
    	if (c == cap) {
    		display.setCurrent(recordForm);
    		filepath = pathField.getString();
    		recordForm.deleteAll();
        	recordForm.append("Идет запись с диктофона...");
    		try {
				player = Manager.createPlayer("capture://audio?encoding=amr");
				player.realize();
				recordControl = (RecordControl) player.getControl("RecordControl");
				recordBuffer = new ByteArrayOutputStream();
				// Audio is recorded into memory and reaches the file only on stop.
				recordControl.setRecordStream(recordBuffer);
				recordControl.startRecord();
				player.start();
			} catch (Exception e) {
			}
    	}
		if (c == stop) {
			try {
				recordForm.deleteAll();
	        	recordForm.append("Сохраняю файл...");
				recordControl.commit();
				player.close();
				byte []recording = recordBuffer.toByteArray();
				// Saves to the path taken when recording started, as is, without adding ".amr";
				// create() throws if that file exists.
				FileConnection fileOne = (FileConnection) Connector.open(filepath, Connector.WRITE);
				fileOne.create();
				OutputStream target = fileOne.openDataOutputStream();
				target.write(recording);
				target.close();
				fileOne.close();
				fileOne = null;
			} catch (Exception e) {
			}
			// Returns to the form whether or not the save succeeded.
			display.setCurrent(mainForm);
		}
	}	
}
