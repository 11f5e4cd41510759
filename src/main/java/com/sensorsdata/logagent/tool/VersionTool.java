/*
 * Upgrades an installed LogAgent directory from a tar package, either downloaded from a URL or
 * given as a local file. main parses the arguments into a VersionArgs object with JCommander and
 * handles help and version first. It then calls checkParam, which validates the options and fills
 * in default paths on that same object, so it must run before any step that reads currentPath,
 * newPath or newName. Each upgrade path stops if a logagent.pid file is present, then hands the
 * tar to uncompressTarAndUpdate. That method moves the current directory aside, unpacks the tar,
 * copies the config and progress files over, and restores the old directory name on failure.
 */
package com.sensorsdata.logagent.tool;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.sensorsdata.logagent.utils.TarUtils;
import com.sensorsdata.logagent.utils.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionTool {

    private final static Logger log = LoggerFactory.getLogger(VersionTool.class);

    public static void main(String[] args) {
        VersionArgs versionArgs = new VersionArgs();

        JCommander commander = JCommander.newBuilder()
            .addObject(versionArgs)
            .build();
        // If an option is unknown or has a bad value, parse throws, so main ends before any file
        // is touched.
        commander.parse(args);
        // 展示帮助文档
        if (versionArgs.getHelp()) {
            commander.usage();
            return;
        }

        // 打印当前版本号
        if (versionArgs.getVersion()) {
            log.info("当前 LogAgent 版本号为：{}", VersionUtil.getCurrentVersion());
            return;
        }

        // Only IOException is caught here; checkParam reports validation failures as
        // RuntimeException, and those propagate out of main.
        try {
            versionArgs.checkParam();
        } catch (IOException e) {
            log.error("检查参数出现异常！", e);
            return;
        }

        // 在线升级
        if (StringUtils.isNotBlank(versionArgs.getUpdate()) && StringUtils.isNotBlank(versionArgs.getCurrentPath())) {
            try {
                log.info("准备在线升级中。。。");
                if (checkLogAgentIsRunning(versionArgs.getCurrentPath())) {
                    log.info("LogAgent 正在运行中，请先关闭 LogAgent 再次执行升级操作！");
                    return;
                }
                // 下载安装包
                File tmpFile = downloadFile(versionArgs.getUpdate(), versionArgs.getCurrentPath());
                // 解压升级包
                String oldFileName = uncompressTarAndUpdate(
                        tmpFile,
                        versionArgs.getCurrentPath(),
                        versionArgs.getNewPath(),
                        versionArgs.getNewName(),
                        versionArgs.getDelete());
                log.info("升级成功！！！");
                // The upgraded installation lives at newPath/newName; with the defaults this is
                // the same path the old version had before it was renamed.
                log.info("新版本 LogAgent 路径为：{}", new File(versionArgs.getNewPath(), versionArgs.getNewName()));
                if (versionArgs.getDelete()) {
                    log.info("由于升级命令中携带 -d/--delete，已经将旧版本的 LogAgent 删除！");
                } else {
                    log.info("由于升级命令中没有携带 -d/--delete，旧版本的 LogAgent 已被重命名为 {}", oldFileName);
                }
            } catch (Exception e) {
                log.error("升级出现异常！", e);
            }
            return;
        }
        // 离线升级
        if (StringUtils.isNotBlank(versionArgs.getLocalUpdate())) {
            try {
                log.info("准备开始离线升级操作。。。");
                // 判断当前 logAgent 是否仍然在运行，如果在运行的话，为了保险起见，需要先将服务停止再升级
                if (checkLogAgentIsRunning(versionArgs.getCurrentPath())) {
                    log.info("LogAgent 正在运行中，请先关闭 LogAgent 再次执行升级操作！");
                    return;
                }
                // 解压升级包
                String oldFileName = uncompressTarAndUpdate(
                        new File(versionArgs.getLocalUpdate()),
                        versionArgs.getCurrentPath(),
                        versionArgs.getNewPath(),
                        versionArgs.getNewName(),
                        versionArgs.getDelete()
                );

                log.info("升级成功！！！");
                log.info("新版本 logAgent 路径为：{}", new File(versionArgs.getNewPath(), versionArgs.getNewName()));
                if (versionArgs.getDelete()) {
                    log.info("由于升级命令中携带 -d/--delete，已经将旧版本 LogAgent 删除！");
                } else {
                    log.info("由于升级命令中没有携带 -d/--delete，旧版本 LogAgent 已被重命名为 {}，验证新版本没问题之后可以删除该文件！",
                            oldFileName);
                }
            } catch (Exception e) {
                log.error("升级出现异常！", e);
            }
        }
    }

    /**
     * Running is judged only by whether logagent.pid exists directly inside currentPath; no
     * process is checked.
     */
    private static boolean checkLogAgentIsRunning(String currentPath) throws IOException {
        File file = new File(currentPath);
        return FileUtils.directoryContains(file, new File(file, "logagent.pid"));
    }

    /**
     * 下载文件的时候，先下载到某个位置，然后再进行解压、复制操作；保留当前运行的 LogAgent 原始文件及进度文件不变，只有
     * 升级安装包下载成功时，再执行覆盖操作
     * @param url 下载链接
     * @param currentPath 当前运行的 LogAgent 所在位置
     * @return 下载文件
     */
    private static File downloadFile(String url, String currentPath) throws IOException {
        URL fileUrl;
        try {
            // Parsing the URL again here fails early on a malformed or unsupported-protocol URL,
            // before anything is written. The original exception is not attached to the
            // RuntimeException.
            fileUrl = new URL(url);
        } catch (Exception e) {
            log.error("新版本下载链接地址不正确，请检查是否合法！");
            throw new RuntimeException("新版本下载链接地址不正确，请检查是否合法！");
        }
        // The tar goes in the parent of currentPath, so /opt/logagent gives /opt/log_agent.tar; a
        // file already there is overwritten by the download.
        File tmpFile = new File(new File(currentPath).getParentFile(), "log_agent.tar");
        log.info("准备开始下载 LogAgent 安装包至 {}", tmpFile.getAbsolutePath());
        FileUtils.copyURLToFile(fileUrl, tmpFile);
        log.info("LogAgent 安装包下载成功！");
        return tmpFile;
    }

    /**
     * 解压 Tar 包，先将当前文件夹重命名，如果解压失败，还原回来即可
     * @param file tar 文件
     * @param currentPath 当前运行的 LogAgent 所在位置
     * @param newPath 升级后的 LogAgent 存放位置
     * @param newName 新版本目录名称
     * @return 旧版本文件夹信息
     */
    private static String uncompressTarAndUpdate(
            File file, String currentPath, String newPath, String newName, Boolean deleteFlag) {

        // 将旧版本文件夹重命名，升级成功且携带 -d 的话删除旧版本数据，失败的话恢复旧版本文件夹名称
        File currentDir = new File(currentPath);
        // The timestamp is appended straight to the absolute path with no separator, so the backup
        // is a sibling directory. For example, /opt/logagent becomes /opt/logagent1234_bak, which
        // keeps names from different runs apart.
        File oldBak = new File(currentDir.getAbsolutePath() + System.currentTimeMillis() + "_bak");
        log.info("当前版本 LogAgent 文件夹准备重命名为：{} 。。。", oldBak.getName());
        // Nothing has been unpacked yet at this point, so a failed rename needs no rollback.
        if (!currentDir.renameTo(oldBak)) {
            log.error("重命名 LogAgent 当前文件夹出现异常！");
            throw new RuntimeException("重命名 LogAgent 当前文件夹出现异常！");
        }
        try {
            log.info("准备解压新版本 LogAgent 。。。");
            TarUtils.unTar(file, newPath);
            log.info("解压完成！");

            log.info("准备将老版本中的配置文件复制到新版本中。。。");
            // If logagent.conf is missing from the backup, the copy throws and the catch below
            // rolls the upgrade back.
            FileUtils.copyFileToDirectory(new File(oldBak, "logagent.conf"), new File(newPath, newName));
            log.info("老版本中的配置文件复制到新版本成功！");

            // The progress file is optional; without it the new version starts with no
            // carried-over progress.
            File contextFile = new File(oldBak, "logagent.pid.context");
            if (contextFile.exists()) {
                log.info("存在进度文件，准备复制进度文件。。。");
                FileUtils.copyFileToDirectory(contextFile, new File(newPath, newName));
                log.info("进度复制成功！");
            }

        } catch (Exception e) {
            // After the rename, anything at the original path was created by the partial unpack,
            // which is the case when newPath/newName equals currentPath. Removing it lets the
            // backup be renamed back.
            if (currentDir.exists()) {
                log.warn("升级失败，准备删除当前临时目录:{}。。。", currentDir);
                FileUtils.deleteQuietly(currentDir);
                log.warn("升级失败，删除当前临时目录成功！");
            }
            log.warn("升级失败，准备恢复旧版本 logAgent 文件目录名。。。");
            if (!oldBak.renameTo(currentDir)) {
                log.warn("升级失败，恢复旧版本 logAgent 文件目录名失败");
                log.error("回滚 LogAgent 升级步骤失败！请手动执行回滚操作，将 {} 重命名为 {}.", oldBak.getName(), currentDir.getName());
                // 旧版本只剩这一份，不能删除
                deleteFlag = false;
            } else {
                log.warn("升级失败，恢复旧版本 logAgent 文件目录名成功");
            }
            // Only the cause's message is kept in the new exception; main logs this wrapper.
            throw new RuntimeException(String.format("解压 LogAgent 升级包发生异常！%s", e.getMessage()));
        } finally {
            // 携带 -d 参数时删除旧版本目录，默认不删除，有需要的话可以手动删除
            if (oldBak.exists() && Boolean.TRUE.equals(deleteFlag)) {
                FileUtils.deleteQuietly(oldBak);
            }
        }

        // main shows this absolute backup path to the user when -d was not given.
        return oldBak.getAbsolutePath();
    }


    /**
     * Holds the JCommander-bound options; checkParam also writes defaults back into currentPath,
     * newPath and newName, so the getters return different values before and after it runs.
     */
    public static class VersionArgs{

        /**
         * Boolean flags such as -v, -d and -h take no value; giving the option turns them on.
         */
        @Parameter(names = {"-v", "--version"}, description = "展示当前 LogAgent 版本号！")
        private Boolean version = false;

        // 当前 logagent 所在的目录
        @Parameter(names = {"-p", "--current_path"}, description = "当前 logAgent 所在目录，系统脚本会默认传！")
        private String currentPath;

        // 升级后的 LogAgent 存放位置，默认放在当前 logagent 所在目录即可
        @Parameter(names = {"-n", "--new_path"}, description = "升级后的 LogAgent 存放目录，默认为放在当前 logAgent 所在目录下")
        private String newPath;

        // 新生成的 LogAgent 名称
        @Parameter(names = {"-e", "--new_name"}, description = "新版本 LogAgent 目录名称")
        private String newName;

        // 版本更新链接；配置 -u 表示在线进行升级，否则需要配置 -l，表示本地升级文件地址
        @Parameter(names = {"-u", "--update"}, description = "根据 url 在线升级 LogAgent!")
        private String update;

        // 本地 LogAgent 升级包（tar 文件）路径；与 -u 配置其中一个即可。
        // 如果同时配置了 -u 和 -l，使用 -u 进行在线升级
        @Parameter(names = {"-l", "--local"}, description = "根据本地文件包离线升级 logAgent！")
        private String localUpdate;

        // 升级成功之后是否删除旧版本 logAgent 目录
        @Parameter(names = {"-d", "--delete"}, description = "升级之后是否删除旧版本 logAgent 目录。默认不删除！")
        private Boolean delete = false;

        @Parameter(names = {"-h", "--help"}, help = true)
        private Boolean help = false;

        public void checkParam() throws IOException {
            // main returns before calling checkParam when -v or -h is set, so this early exit
            // matters only to other callers.
            if (version || help) {
                return;
            }

            log.info("开始检查执行参数。。。");
            // At least one upgrade source is required; blank values count as absent.
            if (StringUtils.isBlank(update) && StringUtils.isBlank(localUpdate)) {
                log.error("升级版本必须要指定 -u/-l 其中一个参数，-u 表示直接在线升级 LogAgent,请去示例科技官网复制最新版本 LogAgent 下载链接；"
                        + "-l 表示从本地安装本升级，请提前下载好 LogAgent 版本");
                throw new RuntimeException("升级版本必须要指定 -u/-l 其中一个参数，-u 表示直接在线升级 LogAgent,"
                        + "请去示例科技官网复制最新版本 LogAgent 下载链接；-l 表示从本地安装本升级，请提前下载好 LogAgent 版本");
            }

            // 参数检查
            // 在线链接检查进行一轮简单校验，如果有问题的话就不需要后续操作了
            if (StringUtils.isNotBlank(update)) {
                try {
                    // The URL object is built only to check the syntax; downloadFile parses it
                    // again.
                    new URL(update);
                } catch (Exception e) {
                    log.error("新版本下载链接地址不正确，请检查是否合法！");
                    throw new RuntimeException("新版本下载链接地址不正确，请检查是否合法！");
                }
            }

            // 离线安装文件检查
            if (StringUtils.isNotBlank(localUpdate)) {
                // The RuntimeException thrown inside is caught by the outer catch and rethrown
                // with the same message. Any other failure during these checks gives that same
                // message too.
                try {
                    File localFile = new File(localUpdate);
                    if (!localFile.exists()
                            || localFile.isDirectory()
                            || !StringUtils.endsWith(localFile.getName(), ".tar")) {
                        log.error("新版本 LogAgent 本地包非法，请检查是否存在以及是否为官网下载版本！");
                        throw new RuntimeException("新版本 LogAgent 本地包非法，请检查是否存在以及是否为官网下载版本！");
                    }
                } catch (Exception e) {
                    log.error("新版本 LogAgent 本地包非法，请检查是否存在以及是否为官网下载版本！");
                    throw new RuntimeException("新版本 LogAgent 本地包非法，请检查是否存在以及是否为官网下载版本！");
                }

            }

            // 没有传入当前的 logAgent 工作目录，将程序运行时目录设置为当前 logAgent 目录
            if (StringUtils.isBlank(currentPath)) {
                // Paths.get("") resolved to an absolute path is the JVM's working directory.
                currentPath = Paths.get("").toAbsolutePath().toString();
                log.info("没有传入当前 LogAgent 工作目录，使用程序运行时目录，{}", currentPath);
            }

            // 没有传入新版本 logAgent 存放位置，沿用当前的 logAgent 所在的目录
            if (StringUtils.isBlank(newPath)) {
                // For example, currentPath /opt/logagent gives newPath /opt. With the default
                // newName logagent, the new directory is /opt/logagent, the same path the old
                // version occupies.
                newPath = new File(currentPath).getAbsoluteFile().getParent();
                log.info("没有传入 LogAgent 升级安装目录，默认使用当前版本目录，{}", newPath);
            }

            // 没有传入新版本 logAgent 文件名，使用当前文件夹名
            if (StringUtils.isBlank(newName)) {
                newName = new File(currentPath).getName();
                log.info("没有传入 LogAgent 升级安装目录名，默认使用当前版本目录名，{}", newName);
            }

            // 当前 LogAgent 文件夹不存在是异常的
            File currentDir = new File(currentPath);
            File newPathDir = new File(newPath);

            // Only existence is checked here; a plain file at currentPath would pass this check
            // and fail later at the rename or copy.
            if (!currentDir.exists()) {
                log.error("当前 LogAgent 所在位置获取异常！{}", currentDir.getName());
                throw new RuntimeException("当前 LogAgent 所在位置获取异常！");
            }

            // newPath must already exist as a directory; it is not created here.
            if (!newPathDir.isDirectory()) {
                log.error("指定 LogAgent 升级目录不是一个文件夹！{}", newPathDir.getName());
                throw new RuntimeException("指定 LogAgent 升级目录不是一个文件夹！");
            }

            // 新解压的文件夹不能和旧文件重名，当前目录会先被重命名，不算重名
            File newDir = new File(newPathDir, newName);
            // The target is rejected if it already exists, unless it resolves to the current
            // directory, which will be renamed away first. Canonical paths make spellings such as
            // /opt/./logagent compare equal to /opt/logagent. getCanonicalFile is the source of
            // this method's IOException. For example, -e logagent2 is rejected when /opt/logagent2
            // already exists.
            if (!newDir.getCanonicalFile().equals(currentDir.getCanonicalFile()) && FileUtils.directoryContains(newPathDir, newDir)) {
                log.error("指定 LogAgent 目录下 {} 已经存在文件名 {}，无法执行升级操作！", newPath, newName);
                throw new RuntimeException(String.format("指定 LogAgent 目录下 %s 已经存在文件名 %s，无法执行升级操作！", newPath, newName));
            }

            log.info("参数检查通过！！！");
        }

        public Boolean getVersion() {
            return version;
        }

        public String getCurrentPath() {
            return currentPath;
        }

        public String getNewPath() {
            return newPath;
        }

        public String getNewName() {
            return newName;
        }

        public String getUpdate() {
            return update;
        }

        public String getLocalUpdate() {
            return localUpdate;
        }

        /**
         * main both branches on this value and passes it to uncompressTarAndUpdate, whose
         * Boolean.TRUE.equals check treats null as false.
         */
        public Boolean getDelete() {
            return delete;
        }

        public Boolean getHelp() {
            return help;
        }

        public void setVersion(Boolean version) {
            this.version = version;
        }

        public void setCurrentPath(String currentPath) {
            this.currentPath = currentPath;
        }

        public void setNewPath(String newPath) {
            this.newPath = newPath;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }

        public void setUpdate(String update) {
            this.update = update;
        }

        public void setLocalUpdate(String localUpdate) {
            this.localUpdate = localUpdate;
        }

        public void setDelete(Boolean delete) {
            this.delete = delete;
        }

        public void setHelp(Boolean help) {
            this.help = help;
        }
    }
}
