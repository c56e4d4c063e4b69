/*
 * Builds a Cocos-style hot-update manifest as JSON text in mStrAssets: a header with package URL,
 * version and engine version, an "assets" object mapping each file's path to its MD5, and an empty
 * "searchPaths" array. excute(model, includes) resets that buffer, lets createManifestFile add the
 * header and write the version files, walks the source tree keeping files under the included
 * folders and copying them into outPath/version/model, then writes the finished text to the output
 * and local project.manifest files. excute() walks every file without copying and writes only
 * src/res/template/project.manifest. The buffer and isAssetsAppended are shared by all steps, so
 * the header must go in before any asset entry.
 */
package com.game.pkg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 生成project.manifest 工具 遍历生成
 */

public class GenPkg {
	private String strSrcPath;
	private String strDestPath;
	private String strOutPath;
	private String mStrPackageUrl = "http://tools.itharbors.com/assets_manager/AMTestScene1/";
	private String mStrVersion = "1.0.0";
	private String mStrEngineVersion = "3.15.0";
	/**
	 * Holds the whole project manifest text while a run builds it; it is written to disk only at
	 * the end of excute.
	 */
	private StringBuilder mStrAssets = new StringBuilder();
	/**
	 * Tells writeFileMd5ToManifestFile whether the "assets" object is already open, which decides
	 * if a separating comma is needed.
	 */
	private boolean isAssetsAppended = false;
	private static final String TEMPLATE = "template";
	private static final String MANIFEST = "manifest";

	public GenPkg(String srcPath, String destPath, String outPath,
			String strPackageUrl, String version) {
		strSrcPath = srcPath;
		strDestPath = destPath;
		strOutPath = outPath;
		mStrPackageUrl = strPackageUrl;
		mStrVersion = version;
	}

	public GenPkg(String srcPath, String destPath, String outPath,
			String strPackageUrl, String version, String engineVersion) {
		strSrcPath = srcPath;
		strDestPath = destPath;
		strOutPath = outPath;
		mStrPackageUrl = strPackageUrl;
		mStrVersion = version;
		mStrEngineVersion = engineVersion;
	}

	// 拼装字符串
	private String findProjectManifestInitString() {
		// Leaves the object open with a trailing comma after engineVersion, because the assets and
		// searchPaths entries are appended after it.
		StringBuffer sbInitStr = new StringBuffer("{\r\n")
				.append("\t\"packageUrl\":\"").append(mStrPackageUrl)
				.append("\",").append("\r\n\t\"remoteManifestUrl\":\"")
				.append(mStrPackageUrl).append("project_dev.manifest\",")

				.append("\r\n\t\"remoteVersionUrl\":\"").append(mStrPackageUrl)
				.append("version_dev.manifest\",\r\n\t\"version\" : \"")
				.append(mStrVersion).append("\",")
				.append("\r\n\t\"engineVersion\" : \"")
				.append(mStrEngineVersion).append("\",");
		return sbInitStr.toString();
	}

	// 拼装字符串
	private String findProjectVersionManifestInitString() {
		// Same header as the project manifest but closed with "}", so this text alone is a
		// complete version manifest.
		StringBuffer sbInitStr = new StringBuffer("{\r\n")
				.append("\t\"packageUrl\":\"").append(mStrPackageUrl)
				.append("\",").append("\r\n\t\"remoteManifestUrl\":\"")
				.append(mStrPackageUrl).append("project_dev.manifest\",")

				.append("\r\n\t\"remoteVersionUrl\":\"").append(mStrPackageUrl)
				.append("version_dev.manifest\",\r\n\t\"version\" : \"")
				.append(mStrVersion).append("\",")
				.append("\r\n\t\"engineVersion\" : \"")
				.append(mStrEngineVersion).append("\"").append("\r\n}");
		return sbInitStr.toString();
	}

	// project_$channel .manifest path
	private String findProjectManifestFilePath(String model) {
		String fileName = "project_dev.manifest";
		// Gives outPath/version/model/, e.g. "/o", "1.0.1", "lobby" become "/o/1.0.1/lobby/", and
		// creates the folders so the file can be opened later.
		String dirStr = new StringBuffer(String.valueOf(strOutPath)).append(File.separator)
				.append(mStrVersion).append(File.separator).append(model)
				.append(File.separator).toString();
		File dir = new File(dirStr);
		if (!dir.exists()) { // 判断文件是否存在
			dir.mkdirs();
		}
		return new StringBuffer(dirStr).append(fileName).toString();
	}

	private String findLocalPath() {
		String projectPath = System.getProperty("user.dir");
		// Puts src/res/ under the working directory with exactly one separator, e.g. "/work" and
		// "/work/" both give "/work/src/res/".
		if (!projectPath.endsWith(File.separator)) {
			projectPath = new StringBuffer(projectPath).append(File.separator)
					.append("src").append(File.separator).append("res")
					.append(File.separator).toString();
		} else {
			projectPath = new StringBuffer(projectPath).append("src")
					.append(File.separator).append("res")
					.append(File.separator).toString();
		}
		return projectPath;
	}

	private String findLocalProjectManifestFilePath(String model) {
		String fileName = "project.manifest";
		// A null model falls back to the template folder, which is how excute() reaches
		// src/res/template.
		if (model == null) {
			model = TEMPLATE;
		}
		File dir = new File(new StringBuffer(findLocalPath()).append(model)
				.append(File.separator).toString());
		if (!dir.exists()) { // 判断文件是否存在
			dir.mkdirs();
		}
		System.out.println(new StringBuffer("dir:").append(dir).toString());

		return new StringBuffer(dir.getAbsolutePath()).append(File.separator)
				.append(fileName).toString();
	}

	private String findLocalVersionManifestFilePath(String model) {
		String fileName = "version.manifest";
		if (model == null) {
			model = TEMPLATE;
		}
		File dir = new File(new StringBuffer(findLocalPath()).append(model)
				.append(File.separator).toString());
		if (!dir.exists()) { // 判断文件是否存在
			dir.mkdirs();
		}
		System.out.println(new StringBuffer("dir:").append(dir).toString());

		return new StringBuffer(dir.getAbsolutePath()).append(File.separator)
				.append(fileName).toString();
	}

	// version_$channel .manifest path
	private String findProjectVersionManifestFilePath(String model) {
		String fileName = "version_dev.manifest";
		// Same folder as the project_dev.manifest path, so both dev files of a model sit side by
		// side.
		String dirStr = new StringBuffer(String.valueOf(strOutPath)).append(File.separator)
				.append(mStrVersion).append(File.separator).append(model)
				.append(File.separator).toString();
		File dir = new File(dirStr);
		if (!dir.exists()) { // 判断文件是否存在
			dir.mkdirs();
		}
		return new StringBuffer(dirStr).append(fileName).toString();
	}

	// 根据manifest路径，创建相应的manifest文件
	private void createManifestFile(String model) {
		File file = null;
		File versionFile = null;
		// Without a model only the local files under src/res are made; the out-folder dev files
		// need a model name.
		if (model != null) {
			file = new File(findProjectManifestFilePath(model));
			versionFile = new File(findProjectVersionManifestFilePath(model));
		}
		File localFile = new File(findLocalProjectManifestFilePath(model));
		File localVersionFile = new File(findLocalVersionManifestFilePath(model));
		try {
			if (file != null) {
				// Any old file is deleted and an empty one created; the project manifests get
				// their content only when excute finishes, while the version manifests are written
				// in full here.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
			}

			if (localFile != null) {
				if (localFile.exists()) {
					localFile.delete();
				}
				localFile.createNewFile();
			}

			// 初始化
			mStrAssets.append(findProjectManifestInitString());

			if (versionFile != null) {
				if (versionFile.exists()) {
					versionFile.delete();
				}
				versionFile.createNewFile();
				FileOutputStream out = new FileOutputStream(versionFile);
				out.write(findProjectVersionManifestInitString().getBytes());
				out.flush();
				out.close();
			}
			if (localVersionFile != null) {
				if (localVersionFile.exists()) {
					localVersionFile.delete();
				}
				localVersionFile.createNewFile();
				FileOutputStream out = new FileOutputStream(localVersionFile);
				out.write(findProjectVersionManifestInitString().getBytes());
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("创建文件失败");
		}
	}

	// md5值写入manifest文件
	private void writeFileMd5ToManifestFile(String relativeFilePath, String md5) {
		boolean appendDouHao = true;
		// The first entry opens "assets" with no comma before it; each later entry is preceded by
		// one, giving valid JSON separators.
		if (!isAssetsAppended) {
			isAssetsAppended = true;
			mStrAssets.append("\r\n\t\"assets\" : {");
			appendDouHao = false;
		}
		if (appendDouHao) {
			mStrAssets.append(",");
		}

		// md5 值写入文档
		boolean isZip = relativeFilePath.endsWith(".zip");
		// Plain files get only an md5 key; a path ending in ".zip" also gets "compressed":"true",
		// written as a string.
		if (!isZip) {
			mStrAssets.append(
					new StringBuffer("\r\n\t\t\"").append(relativeFilePath)
							.append("\":{").append("\r\n\t\t\t\"md5\":")
							.append("\"").append(md5).append("\"\r\n\t\t}")
							.toString());
		} else {
			mStrAssets.append(
					new StringBuffer("\r\n\t\t\"").append(relativeFilePath)
							.append("\":{").append("\r\n\t\t\t\"md5\":")
							.append("\"").append(md5)
							.append("\",\"compressed\":\"").append("true\"")
							.append("\r\n\t\t}").toString());
		}
	}

	// 拷贝资源文件
	private boolean copyFile(File srcFile, String model) {
		if (model == null) {
			model = TEMPLATE;
		}
		String folder = new StringBuffer(File.separator).append(mStrVersion)
				.append(File.separator).append(model).append(File.separator)
				.toString();
		// Keeps the last four characters of the source path, so with source "/a/res" the file
		// "/a/res/ui/b.png" gives "/res/ui/b.png" and is copied to
		// outPath/version/model/res/ui/b.png.
		String relativePath = srcFile.getAbsolutePath().substring(
				strSrcPath.length() - 4); // res
		String outPath = new StringBuffer(String.valueOf(strOutPath)).append(folder).append(relativePath).toString();
		// Cuts the copy target after its last separator to get the folder that must exist before
		// the file is created.
		String dir = outPath.substring(0,outPath.lastIndexOf(File.separator)+1);
		File file = new File(dir);
		if(!file.exists()){
			file.mkdirs();
		}
		FileOutputStream fs = null;
		try {
			int byteread = 0; // 读取的字节数
			// A source that no longer exists is skipped but still reported as success; only an
			// exception gives false.
			if (srcFile.exists()) { // 文件存在时
				File outFile = new File(outPath);
				if(outFile.exists()){
					outFile.delete();
				}
				outFile.createNewFile();
				InputStream inStream = new FileInputStream(srcFile); // 读入原文件
				fs = new FileOutputStream(outFile);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			return false;
		}
	}

	public String getFileMD5(File file) {
		// Directories and missing paths give null instead of a digest.
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The sign flag 1 keeps the digest positive. %032x pads with leading zeros, so the hex
		// text is always 32 characters.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}

	// 遍历文件夹
	private boolean runAssets(File srcFile, String model, String[] includes) {
		if (model == null) {
			System.out.println("model == nulll");
			return false;
		}
		// Recurses depth first; entries reach the manifest in the order listFiles returns them.
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// 如果是文件夹，接着遍历
				runAssets(file, model, includes);
			}
		} else {
			// 如果是文件，记录md5并拷贝
			String path = srcFile.getAbsolutePath();
			// The main.lua and main.luac entry scripts are never listed or copied.
			if (path.endsWith("main.luac") || path.endsWith("main.lua")) {
				return true;
			} else {
				for (int i = 0; i < includes.length; i++) {
					// An include must match a whole folder name in the path, so "ui" matches
					// "/a/res/ui/b.png" but not "/a/res/uix/b.png"; files whose path ends in
					// "manifest" are left out.
					if (path.contains(new StringBuffer(File.separator).append(includes[i]).append(File.separator).toString())
							&& !path.endsWith(MANIFEST)) {
						// The key drops the source root, so "/a/res/ui/b.png" under "/a/res"
						// becomes "/ui/b.png" and then "src/ui/b.png".
						String relativePath = path.substring(strSrcPath.length());
						String srcMd5 = getFileMD5(srcFile);
						writeFileMd5ToManifestFile(findLinuxPath(relativePath), srcMd5);
						copyFile(srcFile, model);
						// Stops at the first matching include so a file appears once even if
						// several includes match it.
						break;
					}
				}
			}
		}
		return true;
	}

	/*******************************************
	 * 全部生成
	 ******************************************/
	private boolean runAssets(File srcFile) {
		if (srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// 如果是文件夹，接着遍历
				runAssets(file);
			}
		} else {
			// 如果是文件，记录md5
			String path = srcFile.getAbsolutePath();
			if (!path.endsWith(MANIFEST)) {
				String relativePath = path.substring(strSrcPath.length());
				String srcMd5 = getFileMD5(srcFile);
				writeFileMd5ToManifestFile(findLinuxPath(relativePath), srcMd5);
			}
		}
		return true;
	}

	/**
	 * Windows下将路径分隔符转换为/，并添加src头部
	 * @param relativePath 
	 * @return
	 */
	private String findLinuxPath(String relativePath){
		// Only on Windows are backslashes turned into /. "src" is put in front on every system, so
		// "\res\x.png" or "/res/x.png" becomes "src/res/x.png". The regex "\\\\" matches one backslash.
		if(File.separator.equals("\\")){
			relativePath = relativePath.replaceAll("\\\\", "/");
		}
		return new StringBuffer("src").append(relativePath).toString();
	}
	
	// add search path.
	private void runSearchPath() {
		// Closes the root object, so this must be the last text appended before the buffer is
		// written.
		mStrAssets.append("\r\n\t\"searchPaths\":[\r\n\t]\r\n}");
	}

	/**
	 * 根据model生成流程
	 * 
	 * @param model
	 */
	public void excute(String model, String[] includes) {
		// Resetting both fields keeps entries from an earlier run on the same object out of this
		// manifest.
		mStrAssets = new StringBuilder();
		isAssetsAppended = false;
		System.out.println(new StringBuffer(String.valueOf(strSrcPath)).append(",")
				.append(strDestPath).append(",").append(strOutPath)
				.append("   ").append(File.separator).toString());
		File srcFile = new File(strSrcPath);
		// 生成dev和local的manifest文件
		createManifestFile(model);
		runAssets(srcFile, model, includes);
		// Closes the "assets" object opened by the first entry, opening it here when no file was listed.
		if (!isAssetsAppended) {
			mStrAssets.append("\r\n\t\"assets\" : {");
		}
		mStrAssets.append("\r\n\t},");
		runSearchPath();

		// The same text goes to outPath/version/model/project_dev.manifest and, for a non-null
		// model, to src/res/model/project.manifest; bytes use the platform default charset.
		File file = new File(findProjectManifestFilePath(model));
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(mStrAssets.toString().getBytes());
			out.close();
			if (model != null) {
				file = new File(findLocalProjectManifestFilePath(model));
				out = new FileOutputStream(file);
				out.write(mStrAssets.toString().getBytes());
				out.close();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer("生成文件失败").append(e.getMessage()).toString());
		}
		System.out.println("拷贝manifest文件");
	}

	/****************************************************
	 * 全部生成
	 **************************************************/
	public void excute() {
		mStrAssets = new StringBuilder();
		isAssetsAppended = false;
		System.out.println(new StringBuffer(String.valueOf(strSrcPath)).append(",").append(strDestPath)
						.append(",").append(strOutPath).append("   ")
						.append(File.separator).toString());
		File srcFile = new File(strSrcPath);
		// 生成local的manifest文件
		createManifestFile(null);
		runAssets(srcFile);
		if (!isAssetsAppended) {
			mStrAssets.append("\r\n\t\"assets\" : {");
		}
		mStrAssets.append("\r\n\t},");
		runSearchPath();

		// project.manifest写入
		try {
			// Written only to the template folder, which createManifestFile(null) has already
			// created.
			File file = new File(new StringBuffer(findLocalPath())
					.append(TEMPLATE).append(File.separator)
					.append("project.manifest").toString());
			FileOutputStream out = new FileOutputStream(file);
			out.write(mStrAssets.toString().getBytes());
			out.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer("生成文件失败").append(e.getMessage())
					.toString());
		}
		System.out.println("拷贝manifest文件");
	}
}
