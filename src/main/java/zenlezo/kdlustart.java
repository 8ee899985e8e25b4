package zenlezo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;

/**
 * Обновление поставки
 * 
 * - путь к каталогу обновления - /u
 * - обновляются и копируются в нужные каталоги из подкаталога обновлений /u
 * - jar файлы (kdl.jar в корень, остальные в kdl_lib)
 * - .sql - исполняются на основной БД h2
 * - каталог Templates - для файлов docx и xlsx
 * - после обработки обновлений запускает ukd.exe
 */

public class kdlustart {

    // имя файла лога
    public static String sLOGFileName = "kdupdates";
    
    // подкаталог обновлений
    public static String sCatalogUpdate = "u";
    
    // подкаталог библиотеки jar
    public static String sCatalogLbr = "kdl_lib";
    // подкаталог шаблонов
    public static String sCatalogTemplates = "Templates";
    
    // имя БД h2
    public static String sNameBD = "KDLg";
    
    /**
     * Works out the install directory, applies updates from u, then launches ukd.exe.
     */
    public static void main(String[] args) {

	File f = null;
	
	try {
	    // getFile() keeps URL escapes, so this value serves only the ".jar" suffix test; the
	    // decoded path comes from toURI below.
	    String sPath = kdlustart.class.getProtectionDomain().getCodeSource().getLocation().getFile();
	    String sPathApp = "";
	    try {
		f = new File(kdlustart.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
		sPathApp = f.getPath();
	    } catch (URISyntaxException e2) {
		e2.printStackTrace();
	    }

	    // путь с исключенным расширением jar файла
	    if ( ".jar".equalsIgnoreCase(sPath.substring(sPath.length()-4, sPath.length())) &&
		 !"".equals(sPathApp) ) {
		// Only the jar name is cut out, then one trailing separator: "/opt/kd/kdlu.jar" becomes
		// "/opt/kd/" and then "/opt/kd". Every path built later adds its own separator.
		sPath = sPathApp.replace("kdlu.jar", "");
		if(sPath.endsWith(File.separator)) {
		    sPath = sPath.substring(0, sPath.length() - File.separator.length());			
		}				
	    } else {
		sPath = System.getProperty("user.dir");
		// запуск не из jar
		sPath = sPath.replace("kdlu", "kandlist\\makedistr");
	    }
	    
	    System.out.println("путь запуска: " + sPath);
	    
	    updatesFiles(sPath);
	    
	    // Started only after all updates are applied; the updater exits without waiting for it. If
	    // start throws, the trace is printed and main returns without System.exit.
	    new ProcessBuilder(sPath + File.separator + "ukd.exe").start();
	    
	    // выходим
	    System.exit(0);

	} catch (IOException e) {
	    e.printStackTrace();
	}

    }
    
    /**
     * запускаем обновления из каталога /u 
     */
    private static void updatesFiles(String sPath) {

	// обновление файлов
	WriteLogU(sPath, "", sLOGFileName, "", "Проверка наличия обновлений. Каталог с обновлением:", sPath + File.separator + sCatalogUpdate);

	File folder = new File(sPath + File.separator + sCatalogUpdate);
	// Null when u is missing or not a directory; the count then stays 0 and "no updates" is
	// logged.
	File[] listOfFiles = folder.listFiles();
	int countUpdateFiles = 0;
	if(listOfFiles != null) {
	    
	    for (File file : listOfFiles) {
	    	// Subdirectories are skipped; every regular file is counted, even one with an
	    	// unhandled extension that stays untouched.
	    	if (file.isFile()) {
	    	    countUpdateFiles++;
	    	    String extension = "";
	    	    // With i > 0, a name starting with its only dot, or with no dot, gets an empty
	    	    // extension.
	    	    int i = file.getName().lastIndexOf('.');
	    	    if (i > 0) {
	    		extension = file.getName().substring(i+1);
	    	    }
	    	    
	    	    File FileExist = null; // путь к старому файлу 
	    	    File destDir = null;   // директория назначения для копирования
	    	    File FileExistOld = null; // файл в месте назначения - проверяется перед удалением исходного
	    	    String sCatalogToLog = ""; // текст каталога куда копируем- для лога
	    	    boolean bRoot = false;  // файл лежит в корне
	    	    boolean doCopy = false; // копируем или запускаем sql
	    	    boolean bRunScript = false; // sql скрипты для каталога u прогоняем
	    	    
	    	    // "kdl.jar" in any letter case goes to the root; every other jar goes to kdl_lib.
	    	    if ("jar".equalsIgnoreCase(extension)) {
	    		// файл jar
	    		if ("kdl".equalsIgnoreCase(file.getName().substring(0, file.getName().length()-4))) {
	    		    // это файл в самом корне
	    		    FileExist = new File(sPath + File.separator + file.getName());
	    		    destDir = new File(sPath);
	    		    FileExistOld = new File(sPath + File.separator + file.getName());
	    		    bRoot = true; 
	    		    doCopy = true;
	    		} else {
	    		    // все файлы jar в каталог kdl_lib
	    		    FileExist = new File(sPath + File.separator + sCatalogLbr + File.separator + file.getName());
	    		    destDir = new File(sPath + File.separator + sCatalogLbr);
	    		    FileExistOld = new File(sPath + File.separator + sCatalogLbr + File.separator + file.getName());
	    		    sCatalogToLog = sCatalogLbr;
	    		    doCopy = true;
	    		}
	    	    } else if("docx".equalsIgnoreCase(extension) ||
	    		    "xlsx".equalsIgnoreCase(extension) ) {
	    		// файл шаблона - в Templates
	    		FileExist = new File(sPath + File.separator + sCatalogTemplates + File.separator + file.getName());
	    		destDir = new File(sPath + File.separator + sCatalogTemplates);
	    		FileExistOld = new File(sPath + File.separator + sCatalogTemplates + File.separator + file.getName());	    		
	    		sCatalogToLog = sCatalogTemplates;
	    		doCopy = true;
	    	    } else if("sql".equalsIgnoreCase(extension)) {
	    		// файл БД sql - проверяем - есть ли файл базы
	    		FileExist = new File(sPath + File.separator + sNameBD + ".h2.db");
	    		FileExistOld = new File(sPath + File.separator + sCatalogUpdate + File.separator + file.getName());	
	    		System.out.println("скрипт найден: " + FileExistOld.getAbsolutePath());
	    		System.out.println("путь БД: " + FileExist.getAbsolutePath()); 
	    		
	    		// Without the database file the script is only logged and left in u.
	    		if(FileExist.isFile() && FileExist.exists()) {
	    		    bRunScript = true; // будем запускать скрипт
	    		} else {
	    		    // не нашли файла базы данных
		    		WriteLogU(sPath, "", sLOGFileName, "Обновление базы данных", "Не найден файл базы данных",
		    			sPath + File.separator + file.getName());
	    		}
	    	    }	    	    
	    	    
		    if( doCopy ) {
		    
			System.out.println("file update: " + sPath + File.separator + sCatalogUpdate + File.separator + file.getName());    	

			// старый файл - если был - переименовываем, при ошибке копирования он возвращается на место
			File FileBackup = new File(FileExist.getPath() + ".old");
			boolean bBackup = false;
			if(FileExist.isFile() && FileExist.exists()) {
			    bBackup = FileExist.renameTo(FileBackup);
			}

			try {
			    // тут пишем замены старого на новый
			    File srcFile = new File(sPath + File.separator + sCatalogUpdate + File.separator + file.getName());
			    FileUtils.copyFileToDirectory(srcFile, destDir);
			    // новый файл на месте - старый больше не нужен
			    if(bBackup) {
				FileBackup.delete();
			    }

			    // файл обновили - теперь удаляем исходный файл
			    if(FileExistOld.isFile() && FileExistOld.exists()) {
				file.delete();									
			    }
			    
			    if (bRoot) {
				WriteLogU(sPath, "", sLOGFileName, "Обновление файла", "файл обновлен",
					sPath + File.separator + file.getName());				
			    } else {
				WriteLogU(sPath, "", sLOGFileName, "Обновление файла", "файл обновлен",
					sPath + File.separator + sCatalogToLog + File.separator + file.getName());
			    }			     
			} catch(Exception e) {
			    e.printStackTrace();
			    // возвращаем старый файл на место
			    if(bBackup) {
				FileExist.delete();
				FileBackup.renameTo(FileExist);
			    }
			    WriteLogU(sPath, "", sLOGFileName, "Обновление файла", "!ошибка!", file.getName());
			    WriteLogU(sPath, "", sLOGFileName, "Обновление файла", "!ошибка!", e.toString());
			}
			
		    } else if(bRunScript) {
			// будем запускать sql скрипт
			System.out.println("run script: " + FileExistOld.getAbsolutePath());
			// запускаем скрипт
			try {
			    // H2 takes the base name without extension, matching the KDLg.h2.db file checked
			    // above. With continueOnError false the first failing statement throws, and the
			    // script stays in u.
			    RunScript.execute("jdbc:h2:" + sPath + File.separator + sNameBD, "sa", "", 
				    FileExistOld.getAbsolutePath(), Charset.defaultCharset(), false);
			    WriteLogU(sPath, "", sLOGFileName, "Обновление базы данных", "Скрипт выполнен успешно",
				    FileExistOld.getAbsolutePath());	
			    
			    // удаляем скрипт - если правильно отработал
			    if(FileExistOld.isFile() && FileExistOld.exists()) {
				FileExistOld.delete();									
			    }
			    System.out.println("скрипт выполнен");
			} catch (SQLException e) {
			    e.printStackTrace();
			    WriteLogU(sPath, "", sLOGFileName, "Обновление базы данных", "Ошибка при выполнении скрипта: " + e.getMessage(),
	    			FileExistOld.getAbsolutePath());	
			}
		    }
		}
	    }
	}
	
	// Zero only when u holds no regular files.
	if(countUpdateFiles == 0) {
	    // не найдено обновлений
	    WriteLogU(sPath, "", sLOGFileName, "Проверка наличия обновлений: обновления отутсвуют", "", "");
	}

	    
    }
        

    // LOG - запись в log файл
    private static void WriteLogU (String sPath, String sLOGCatalog, String sFileName,
	String sIDlog,
	String sPrim,
	String sTextException) {

	// флаг
	Boolean bContinue = true;
    	
	// test - существует ли каталог и есть ли права на запись в него
	File fCatalog = new File(sPath + File.separator + sLOGCatalog  );

	// If the directory can neither be found nor created, bContinue ends false on both branches and
	// this call writes nothing.
	if(!fCatalog.exists()) {
	    // пробуем создать каталог
	    fCatalog.mkdir();

	    fCatalog = new File(sPath + File.separator + sLOGCatalog  );
	    if (!fCatalog.exists()) {
		if (!fCatalog.canWrite()) {
		    // нет прав на запись
		    JOptionPane.showMessageDialog(null, "Отсутствуют права на запись в каталог " + sPath + File.separator +  sLOGCatalog+ ". Добавьте соответствующие права.", "Внимание", JOptionPane.INFORMATION_MESSAGE);
		    bContinue = false;
		}else {
		    JOptionPane.showMessageDialog(null, "Каталог " +  sPath + File.separator +  sLOGCatalog + " не создан.", "Ошибка",JOptionPane.INFORMATION_MESSAGE);
		}
		bContinue = false;					
	    }
	}

	// если путь не корректный - нет каталога и не удалось его создать
	// ниодного лог-файла в процессе работы не создастся	
	if ( bContinue  ) {
	    // если существует каталог и есть доступ на запись

	    BufferedWriter bw = null;
	    SimpleDateFormat formatDate = new SimpleDateFormat (
	    "dd.MM.yyyy HH:mm:ss" );

	    try {
		// создаем выходной поток
		bw = new BufferedWriter(new FileWriter(sPath + File.separator + sLOGCatalog + File.separator + sFileName + ".log", true));
		bw.write("--------------");
		bw.newLine();
		bw.write( formatDate.format( new Date() ));
		bw.newLine();
		if(!"".equals(sIDlog) && sIDlog != null) {
		    bw.write(sIDlog);
		    bw.newLine();
		}
		// текст ошибки
		if (!"".equals(sPrim + sTextException) && sPrim + sTextException != null) {
		    bw.write(sPrim + " " + sTextException);
		    bw.newLine();
		}
		bw.flush();

	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    } finally {
		// чистим ресурсы
		if (bw != null) {
		    try {
			// A close failure is ignored; the entry was already flushed.
			bw.close();
		    } catch (IOException ioe2) {
			// ничего делать не будем
		    }
		}
	    }// finally
	}// если путь корректен

    }// LOG	




}
