// Stand-in for the platform's web UI navigation model and its builders: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

/** Sections hold categories, categories hold pages, pages hold tabs; pages and tabs mount a JS component. */
public class NavigationModel {
    private final Section network = new Section("network");

    public Section getNetwork() {
        return network;
    }

    public record Mount(String path, String componentName, SystemJsModule module) {
    }

    public static class Section {
        private final String name;
        private final List<Category> categories = new ArrayList<>();

        Section(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public synchronized void addCategory(String name, Consumer<Category> spec) {
            Category c = new Category(name);
            spec.accept(c);
            categories.add(c);
        }

        public synchronized List<Category> getCategories() {
            return categories.stream().sorted(Comparator.comparingInt(Category::getPosition)).toList();
        }
    }

    public static class Category {
        private final String name;
        private String label;
        private int position;
        private final List<Page> pages = new ArrayList<>();

        Category(String name) {
            this.name = name;
            this.label = name;
        }

        public Category label(String label) {
            this.label = label;
            return this;
        }

        public Category position(int position) {
            this.position = position;
            return this;
        }

        public Category addPage(String name, Consumer<Page> spec) {
            Page p = new Page(name);
            spec.accept(p);
            pages.add(p);
            return this;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public int getPosition() {
            return position;
        }

        public List<Page> getPages() {
            return pages.stream().sorted(Comparator.comparingInt(Page::getPosition)).toList();
        }
    }

    public static class Page {
        private final String name;
        private String title;
        private int position;
        private Predicate<GatewayContext> enabled = ctx -> true;
        private Mount mount;
        private final List<Tab> tabs = new ArrayList<>();

        Page(String name) {
            this.name = name;
            this.title = name;
        }

        public Page title(String title) {
            this.title = title;
            return this;
        }

        public Page position(int position) {
            this.position = position;
            return this;
        }

        public Page enabled(Predicate<GatewayContext> enabled) {
            this.enabled = enabled;
            return this;
        }

        public Page mount(String path, String componentName, SystemJsModule module) {
            this.mount = new Mount(path, componentName, module);
            return this;
        }

        public Page addTab(String name, Consumer<Tab> spec) {
            Tab t = new Tab(name);
            spec.accept(t);
            tabs.add(t);
            return this;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public int getPosition() {
            return position;
        }

        public boolean isEnabled(GatewayContext context) {
            return enabled.test(context);
        }

        public Mount getMount() {
            return mount;
        }

        public List<Tab> getTabs() {
            return tabs.stream().sorted(Comparator.comparingInt(Tab::getPosition)).toList();
        }
    }

    public static class Tab {
        private final String name;
        private int position;
        private Mount mount;
        private boolean customHeader;

        Tab(String name) {
            this.name = name;
        }

        public Tab position(int position) {
            this.position = position;
            return this;
        }

        public Tab mount(String path, String componentName, SystemJsModule module) {
            this.mount = new Mount(path, componentName, module);
            return this;
        }

        public Tab customHeader(boolean customHeader) {
            this.customHeader = customHeader;
            return this;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public Mount getMount() {
            return mount;
        }

        public boolean hasCustomHeader() {
            return customHeader;
        }
    }
}
