// Stand-in for the platform's Vision client: a plain window that runs one module's client hook against a running gateway and offers its binding types. Not the platform's code.
package com.garvozo.ignition.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.HttpGatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.vision.api.client.AbstractClientModuleHook;
import com.garvozo.vision.api.client.VisionClientInterface;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;

/**
 * Usage: StandInClient &lt;gateway host:port&gt; &lt;module id&gt; &lt;client hook class&gt;. Calls the hook as the client
 * does (startup, then initializeScriptManager) and shows one tab per binding type: its parameters and the result
 * of running it. Dates are written yyyy-MM-dd HH:mm:ss.
 */
public class StandInClient implements ClientContext {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final VisionClientInterface vision = new VisionClientInterface();
    private final ScriptManager scriptManager = new ScriptManager();
    private final HttpGatewayInterface gateway;

    public StandInClient(HttpGatewayInterface gateway) {
        this.gateway = gateway;
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            try {
                HttpGatewayInterface gateway = new HttpGatewayInterface(args[0]);
                GatewayConnection.setGatewayInterface(gateway);
                new StandInClient(gateway).open(args[0], args[1], args[2]);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        });
    }

    private void open(String address, String moduleId, String hookClass) throws Exception {
        AbstractClientModuleHook hook = (AbstractClientModuleHook) Class.forName(hookClass).getConstructor().newInstance();
        hook.startup(this, gateway.getLicenseState(moduleId));
        hook.initializeScriptManager(scriptManager);

        JTabbedPane tabs = new JTabbedPane();
        for (BindingType type : vision.getBindingTypes()) {
            tabs.addTab(BundleUtil.get().getStringLenient(type.getTitleKey(), type.getTypeKey()), bindingPanel(type));
        }
        JFrame frame = new JFrame("Client (stand-in) - " + address);
        frame.add(new JLabel("Script modules: " + scriptManager.getScriptModules().keySet()), BorderLayout.NORTH);
        frame.add(tabs, BorderLayout.CENTER);
        frame.setSize(1000, 600);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    private JPanel bindingPanel(BindingType type) {
        JPanel form = new JPanel(new GridLayout(0, 2));
        Map<BindingParameter<?>, JComponent> fields = new HashMap<>();
        for (BindingParameter<?> parameter : type.getParameters()) {
            Object value = parameter.getDefaultValue();
            String text = value instanceof Date date ? new SimpleDateFormat(DATE_FORMAT).format(date) : value == null ? "" : value.toString();
            JComponent field;
            if (parameter.getOptionMap() != null) {
                JComboBox<StringPair> options = new JComboBox<>(parameter.getOptionMap().toArray(new StringPair[0]));
                options.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object v, int i, boolean sel, boolean focus) {
                        return super.getListCellRendererComponent(list, v == null ? "" : ((StringPair) v).second(), i, sel, focus);
                    }
                });
                field = options;
            } else {
                field = new JTextField(text);
            }
            fields.put(parameter, field);
            form.add(new JLabel(BundleUtil.get().getStringLenient(parameter.getKey(), parameter.getName())));
            form.add(field);
        }
        DefaultTableModel result = new DefaultTableModel();
        JButton run = new JButton("Run");
        run.addActionListener(e -> {
            try {
                Map<String, Object> values = new HashMap<>();
                for (Map.Entry<BindingParameter<?>, JComponent> f : fields.entrySet()) {
                    String text = f.getValue() instanceof JComboBox<?> c ? ((StringPair) c.getSelectedItem()).first() : ((JTextField) f.getValue()).getText();
                    values.put(f.getKey().getName(), toValue(text, f.getKey().getType()));
                }
                Dataset ds = (Dataset) type.execute(this, gateway, values);
                Object[][] rows = new Object[ds.getRowCount()][ds.getColumnCount()];
                for (int r = 0; r < rows.length; r++) {
                    for (int c = 0; c < ds.getColumnCount(); c++) {
                        rows[r][c] = ds.getValueAt(r, c);
                    }
                }
                result.setDataVector(rows, ds.getColumnNames().toArray());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(form, ex.getCause() != null ? ex.getCause().getMessage() : ex.toString(), "Binding failed", JOptionPane.ERROR_MESSAGE);
            }
        });
        form.add(run);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, BorderLayout.NORTH);
        panel.add(new JScrollPane(new JTable(result)), BorderLayout.CENTER);
        return panel;
    }

    private static Object toValue(String text, Class<?> type) throws Exception {
        if (type == String.class) {
            return text;
        } else if (text.isBlank()) {
            return null;
        } else if (type == Date.class) {
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } else if (type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == Boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        return text;
    }

    @Override
    public Object getModule(String moduleId) {
        return "com.garvozo.vision".equals(moduleId) ? vision : null;
    }
}
