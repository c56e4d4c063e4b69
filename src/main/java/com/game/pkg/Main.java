/*
 * Reads command-line flags and runs GenPkg in either full-list or module mode. "-h" anywhere
 * prints the help and stops before anything else. "-a" followed by "y" selects full-list mode,
 * where "-m" and "-includes" are ignored. The output folder defaults to the working directory, and
 * the tool runs only when both "-src" and "-dest" are given.
 */
package com.game.pkg;

/**
 * 生成manifest入口
 */
public class Main {

	public static void main(String[] args) {
		String srcPath = null;
		String destPath = null;
		String outPath = null;
		String pkgUrl = null;
		String version = null;
		String ev = null;
		String model = null;
		String[] includes = null;
		boolean all = false;
		for(int i=0;i<args.length;i++){
			String param = args[i];
			if("-h".equals(param)){
				System.out.println("\n" +
						"\t-src 上版本目录\n" +
						"\t-dest 要发布的目录\n" +
						"\t-o 输出比对之后有差异的文件\n" +
						"\t-pkgUrl 远程包链接地址\n" +
						"\t-v 版本信息\n" +
						"\t-ev 引擎版本信息\n" +
						"\t-m 模块名字    \n   "+
						"-includes  包含的主路径" +
						"   -a  是否生成所有文件的列表");
				return;
			}
		}
		
		// Looks only at the first "-a"; any following value other than "y" leaves module mode on.
		int i =0;
		while(i < args.length){
			String param = args[i].trim();
			if("-a".equals(param)){
				if (i + 1 < args.length && "y".equals(args[i+1]))
				{
					all = true;
				}
				break;
			}else{
				i++;
			}
		}
		
		
		// Each value flag takes the next argument as its value and skips it, so every flag needs a
		// value after it; the "y" after "-a" matches no flag and is passed over.
		for(int i1=0;i1<args.length;i1++){
			String param = args[i1].trim();
			if("-src".equals(param)){
				srcPath = args[i1 + 1];
				i1++;
			}else if("-dest".equals(param)){
				destPath = args[i1 + 1];
				i1++;
			}else if("-o".equals(param)){
				outPath = args[i1 + 1];
				i1++;
			}else if("-pkgUrl".equals(param)){
				pkgUrl = args[i1+1];
				i1++;
			}else if("-v".equals(param)){
				version = args[i1+1];
				i1++;
			}else if("-ev".equals(param)){
				ev = args[i1+1];
				i1++;
			}else if(!all && "-m".equals(param)){
				model = args[i1+1];
				i1++;
			}else if(!all && "-includes".equals(param)){
				// Includes are split on commas, e.g. "ui,sound" gives two folder names.
				includes = args[i1+1].split(",");
				i1++;
			}
		}
		if(outPath == null){
			outPath = System.getProperty("user.dir");
		}
		if (srcPath != null && destPath != null && outPath != null) {
			GenPkg genPkg = new GenPkg(srcPath,destPath,outPath,pkgUrl,version,ev);
			if (all)
			{
				genPkg.excute();
				System.out.println("全部生成");
			}else{
				genPkg.excute(model,includes);
				System.out.println("根据model生成");
			}
			
		}
		// Printed even when the required paths were missing and nothing was generated.
		System.out.println("success !!!");
	}
}
