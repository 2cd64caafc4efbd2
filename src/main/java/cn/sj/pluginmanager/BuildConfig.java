package cn.sj.pluginmanager;

public final class BuildConfig {
}
