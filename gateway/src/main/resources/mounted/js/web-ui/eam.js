// EAM gateway web UI: one plain ES module, no framework, no build step. Each export renders one
// navigation page into the element it is given, from the module's routes and the config route.
const API = '/data/eam/api/v1/';
const RES = '/data/api/v1/resources/com.garvozo.eam/';
const PRIORITIES = ['Diagnostic', 'Low', 'Medium', 'High', 'Critical'];
const OPTIONS = {
    installMode: ['NotInstalled', 'Controller', 'Agent'],
    archiveLocationMode: ['Automatic', 'Manual'],
    backupRetentionTimeUnit: ['Days', 'Weeks', 'Months', 'Years'],
    warningPriority: PRIORITIES,
    errorPriority: PRIORITIES,
    scheduleMode: ['OnDemand', 'Immediate', 'AtTime', 'AtDelay', 'Scheduled'],
    type: ['eam_backup', 'eam_restoreBackup', 'eam_activateLicense', 'eam_updateLicense', 'eam_unactivateLicense',
        'eam_installModules', 'eam_sendTags', 'eam_sendProject', 'eam_sendResource', 'eam_restart', 'eam_remoteUpgrade'],
    upload: ['Module (.modl)', 'Gateway backup (.gwbk)', 'Upgrade zip']
};

async function req(method, url, body) {
    const opts = {method, headers: {}};
    if (body instanceof Blob) {
        opts.body = body;
    } else if (body !== undefined) {
        opts.body = JSON.stringify(body);
        opts.headers['Content-Type'] = 'application/json';
    }
    const r = await fetch(url, opts);
    const text = await r.text();
    if (!r.ok) {
        throw new Error(`${method} ${url}: ${r.status} ${text.replace(/<[^>]*>/g, ' ').replace(/\s+/g, ' ').trim()}`);
    }
    try {
        return text ? JSON.parse(text) : null;
    } catch (e) {
        return text;
    }
}

const get = url => req('GET', url);
const enc = encodeURIComponent;
const items = j => Array.isArray(j) ? j : (j && j.items) || [];
const time = t => t ? new Date(t).toLocaleString() : '';
const fmt = v => v == null ? '' : typeof v === 'object' ? JSON.stringify(v) : String(v);
const list = s => s.split(',').map(x => x.trim()).filter(x => x);

function h(tag, props = {}, ...kids) {
    const e = document.createElement(tag);
    for (const [k, v] of Object.entries(props)) {
        if (k.startsWith('on')) {
            e.addEventListener(k.slice(2), v);
        } else if (k in e) {
            e[k] = v;
        } else {
            e.setAttribute(k, v);
        }
    }
    e.append(...kids.flat().filter(k => k != null).map(k => k instanceof Node ? k : String(k)));
    return e;
}

/** Title, refresh button, status line, result box and a body that render(ctx) fills again on every reload. */
function page(el, title, render, refreshMillis) {
    const status = h('p');
    const out = h('pre', {style: 'background:#f4f4f4;white-space:pre-wrap'});
    const body = h('div');
    const ctx = {
        out,
        say: m => {
            status.textContent = m instanceof Error ? m.message : m;
            status.style.color = m instanceof Error ? 'red' : 'green';
        },
        reload: async () => {
            try {
                body.replaceChildren(...[await render(ctx)].flat().filter(n => n != null));
            } catch (e) {
                ctx.say(e);
            }
        }
    };
    el.replaceChildren(h('h2', {}, title), h('button', {onclick: ctx.reload}, 'Refresh'), status, body, out);
    ctx.reload();
    if (refreshMillis) {
        const timer = setInterval(() => el.contains(body) ? ctx.reload() : clearInterval(timer), refreshMillis);
    }
    return ctx;
}

/** Runs an action: reports it, shows a returned object in the result box and reloads the page, or reports the error. */
async function run(ctx, label, fn) {
    try {
        const r = await fn();
        ctx.say(`${label}: ${(r && r.message) || 'done'}`);
        if (r != null && typeof r === 'object') {
            ctx.out.textContent = JSON.stringify(r, null, 2);
        }
        await ctx.reload();
    } catch (e) {
        ctx.say(e);
    }
}

const act = (ctx, label, fn) => h('button', {onclick: () => run(ctx, label, fn)}, label);

function table(rows, cols, actions) {
    if (!rows || !rows.length) {
        return h('p', {}, 'None.');
    }
    return h('table', {},
        h('tr', {}, cols.map(c => h('th', {}, c[0])), actions ? h('th') : null),
        rows.map(r => h('tr', {}, cols.map(([, f]) => h('td', {}, typeof f === 'function' ? f(r) : fmt(r[f]))),
            actions ? h('td', {}, actions(r)) : null)));
}

/** A form over a flat object (selects for known options, checkboxes, numbers, JSON for nested values) that runs save. */
function form(ctx, obj, label, save) {
    const fields = Object.entries(obj).map(([k, v]) => [k, OPTIONS[k]
        ? h('select', {}, OPTIONS[k].map(o => h('option', {value: o, selected: o === v}, o)))
        : typeof v === 'boolean' ? h('input', {type: 'checkbox', checked: v})
            : typeof v === 'number' ? h('input', {type: 'number', value: v})
                : v !== null && typeof v === 'object' ? h('textarea', {rows: 3, cols: 60, value: JSON.stringify(v)})
                    : h('input', {value: v == null ? '' : v, size: 40})]);
    const read = () => Object.fromEntries(fields.map(([k, i]) => [k, i.type === 'checkbox' ? i.checked
        : i.type === 'number' ? (i.value === '' ? undefined : Number(i.value)) : i.tagName === 'TEXTAREA' ? JSON.parse(i.value)
            : i.value === '' && obj[k] == null ? null : i.value]));
    return h('form', {onsubmit: e => e.preventDefault() || run(ctx, label, () => save(read()))},
        h('table', {}, fields.map(([k, i]) => h('tr', {}, h('th', {}, k), h('td', {}, i)))), h('button', {}, label));
}

const saveSingleton = (type, res, config) => req('PUT', RES + type, {...res, config});
const saveNamed = (type, res, config) => req('PUT', RES + type + '/' + enc(res.name), {...res, config});

/** One part of the module-settings resource; blanks names the fields that are left out while they are null. */
function settingsPage(el, title, part, blanks, note) {
    page(el, title, async ctx => {
        const res = await get(RES + 'module-settings');
        return [note && await note(res.config), form(ctx, {...blanks, ...res.config[part]}, 'Save',
            v => saveSingleton('module-settings', res, {...res.config, [part]: v}))];
    });
}

export function Agents(el) {
    page(el, 'Agents', async ctx => table(items(await get(API + 'agents')), [['Name', 'name'],
        ['Status', 'statusMessage'], ['Group', 'groupName'], ['Last contact', r => time(r.lastCommTimestamp)],
        ['Last event', r => fmt(r.lastEvent) + ' ' + time(r.eventDateTimestamp)], ['Backups (bytes)', 'usedGwbkBytes']],
    r => r.statusMessage === 'Pending'
        ? [act(ctx, 'Approve', () => req('POST', API + 'approve-agent/' + enc(r.serverId))),
            act(ctx, 'Remove', () => req('DELETE', API + 'quarantined-agents/' + enc(r.serverId)))]
        : [act(ctx, 'Details', () => get(API + 'agent-details/' + enc(r.serverId))),
            act(ctx, 'Licenses', () => get(API + 'agent-licenses/' + enc(r.serverId))),
            act(ctx, 'Modules', () => get(API + 'agent-management/modules?serverid=' + enc(r.serverId))),
            act(ctx, 'Projects', () => get(API + 'agent-management/projects?serverid=' + enc(r.serverId)))]));
}

export function Groups(el) {
    page(el, 'Agent Groups', async ctx => {
        const [groups, byGroup, agents] = await Promise.all([get(RES + 'agent-group'),
            get(API + 'agents-by-group'), get(RES + 'agent-management')]);
        const names = items(groups).map(g => g.name);
        const members = Object.fromEntries(items(byGroup).map(g => [g.name, g.agents.map(a => a.descriptiveServerId)]));
        return [table(items(groups), [['Group', 'name'], ['Agents', r => (members[r.name] || []).join(', ')]],
            r => act(ctx, 'Delete', () => req('DELETE', RES + 'agent-group/' + enc(r.name)))),
        form(ctx, {name: ''}, 'Add group',
            v => req('POST', RES + 'agent-group', {name: v.name, enabled: true, config: {}})),
        h('h3', {}, 'Agent membership'),
        table(items(agents), [['Agent', 'name'], ['Approved', 'enabled'], ['Group', r => h('select', {
            onchange: e => run(ctx, 'Move ' + r.name,
                () => saveNamed('agent-management', r, {...r.config, groupName: e.target.value}))
        }, names.map(n => h('option', {value: n, selected: n === r.config.groupName}, n)))]])];
    });
}

export function Configure(el) {
    page(el, 'Configure Enterprise Administration', async ctx => {
        const res = await get(RES + 'module-settings');
        return [h('p', {}, 'This gateway is not set up yet. Choose Controller, or Agent with the controller\'s'
            + ' server id (such as _0:0:Controller), then open this page again.'),
        form(ctx, {installMode: res.config.installMode, controllerServerId: res.config.agentSettings.controllerServerId},
            'Apply', v => saveSingleton('module-settings', res, {...res.config, installMode: v.installMode,
                agentSettings: {...res.config.agentSettings, controllerServerId: v.controllerServerId}}))];
    });
}

export function ControllerSettings(el) {
    settingsPage(el, 'Controller Settings', 'controllerSettings', {archivePath: null, datasource: null});
}

export function AgentSettings(el) {
    settingsPage(el, 'Agent Settings', 'agentSettings', {controllerServerId: null}, async config => {
        const controller = config.agentSettings.controllerServerId;
        const url = `${API}agent-approval-status/${enc(controller)}/${enc(document.body.dataset.server)}`;
        return h('p', {}, 'Controller: ', fmt(controller), ' \u2014 ', await get(url).then(r => r.message, e => e.message));
    });
}

export function EventThresholds(el) {
    page(el, 'Event Thresholds', async ctx => {
        const res = await get(RES + 'event-thresholds');
        return form(ctx, res.config, 'Save', v => saveSingleton('event-thresholds', res, v));
    });
}

export function AvailableTasks(el) {
    page(el, 'Available Tasks', async ctx => {
        const file = h('input', {type: 'file'});
        const kind = h('select', {}, OPTIONS.upload.map(o => h('option', {}, o)));
        const upload = () => [API + 'eam-tasks/store-module?filename=' + enc(file.files[0].name),
            API + 'eam-tasks/store-gwbk', API + 'eam-tasks/store-upgrade-zip'][kind.selectedIndex];
        return [table(items(await get(RES + 'eam-tasks')), [['Task', 'name'], ['Type', r => r.config.profile.type],
            ['Schedule', r => r.config.profile.scheduleMode + ' ' + fmt(r.config.profile.scheduleDetails)],
            ['Suspended', r => fmt(r.config.profile.isSuspended)], ['Settings', r => fmt(r.config.settings)]],
        r => [act(ctx, 'Run now', () => req('POST', `${API}eam-tasks/force/eam/${enc(r.name)}`)),
            act(ctx, 'Delete', () => req('DELETE', RES + 'eam-tasks/' + enc(r.name)))]),
        h('h3', {}, 'New task'),
        form(ctx, {name: '', type: 'eam_backup', scheduleMode: 'OnDemand', scheduleDetails: '',
            settings: {targetGateways: [], targetGroups: []}}, 'Create', v => req('POST', RES + 'eam-tasks', {
            name: v.name, enabled: true, config: {profile: {type: v.type, isSuspended: false,
                scheduleMode: v.scheduleMode, scheduleDetails: v.scheduleDetails}, settings: v.settings}})),
        h('h3', {}, 'Upload a file for a task'), h('p', {}, 'The returned path goes into the task settings.'),
        kind, file, act(ctx, 'Upload', () => req('POST', upload(), file.files[0]))];
    });
}

export function RunningScheduledTasks(el) {
    const cols = [['Task', 'name'], ['Type', 'type'], ['State', 'taskState'], ['Start', r => time(r.execStart)],
        ['Progress', r => Math.round(r.progress) + '%'], ['Message', 'message']];
    page(el, 'Running and Scheduled Tasks', async ctx => {
        const actions = r => [r.canPause && act(ctx, 'Suspend', () => req('POST', API + 'eam-tasks/suspend/' + enc(r.name))),
            r.canResume && act(ctx, 'Resume', () => req('POST', API + 'eam-tasks/resume/' + enc(r.name))),
            r.canCancel && act(ctx, 'Cancel', () => req('POST', API + 'eam-tasks/cancel/' + enc(r.name))),
            !r.isRunning && act(ctx, 'Run now', () => req('POST', `${API}eam-tasks/force/${enc(r.owner)}/${enc(r.name)}`))]
            .filter(b => b);
        const [running, scheduled] = await Promise.all([get(API + 'eam-tasks/scheduled/true'),
            get(API + 'eam-tasks/scheduled/false')]);
        return [h('h3', {}, 'Running'), table(items(running), cols, actions), h('h3', {}, 'Scheduled'),
            table(items(scheduled), cols, actions)];
    }, 5000);
}

export function TaskHistory(el) {
    page(el, 'Task History', async ctx => {
        const [history, retry] = await Promise.all([get(API + 'eam-tasks/history'), get(API + 'eam-tasks/retry')]);
        return [table(items(history).sort((a, b) => b.taskStart - a.taskStart), [['Start', r => time(r.taskStart)],
            ['End', r => time(r.taskEnd)], ['Task', 'taskName'], ['Type', 'taskType'], ['Target', 'target'],
            ['Result', 'level'], ['Detail', 'detail']]),
        h('h3', {}, 'Failed tasks awaiting retry'),
        table(retry, [['Task', 'taskName'], ['Attempts', 'attemptCount'], ['Failed agents', 'failedServerIds'],
            ['Last error', 'lastError']],
        r => [act(ctx, 'Retry', () => req('POST',
            `${API}eam-tasks/force/${enc(r.taskOwner)}/${enc(r.resourceName)}?retry=true`)),
        act(ctx, 'Clear', () => req('DELETE', API + 'eam-tasks/clear-retry/' + enc(r.taskName)))])];
    });
}

function licenses(el, title, type) {
    page(el, title, async ctx => {
        const [keys, agents] = await Promise.all([get(RES + type), get(API + 'agents')]);
        const approved = items(agents).filter(a => a.statusMessage !== 'Pending');
        const reported = await Promise.all(approved.map(a => get(API + 'agent-licenses/' + enc(a.serverId))
            .then(k => k.join(', '), e => e.message)));
        return [table(items(keys), [['Key', r => r.config.licenseKey], ['Agent', r => fmt(r.config.agentName)]],
            r => act(ctx, 'Delete', () => req('DELETE', RES + type + '/' + enc(r.name)))),
        h('h3', {}, 'Add key'),
        form(ctx, {licenseKey: '', agentName: null}, 'Add',
            v => req('POST', RES + type, {name: v.licenseKey, enabled: true, config: v})),
        h('h3', {}, 'Keys reported by the agents'),
        table(approved.map((a, i) => ({name: a.name, keys: reported[i]})), [['Agent', 'name'], ['Keys', 'keys']])];
    });
}

export function HardwareLicenses(el) {
    licenses(el, 'Hardware License Keys', 'hw-license-management');
}

export function LeasedLicenses(el) {
    licenses(el, 'Leased License Keys', 'leased-license-management');
}

export function RemoteUpgrades(el) {
    page(el, 'Remote Upgrades', async ctx => {
        const [agents, upgrades] = await Promise.all([get(API + 'agents'), get(RES + 'remote-upgrade')]);
        const approved = items(agents).filter(a => a.statusMessage !== 'Pending');
        const info = approved.length
            ? await get(API + 'agent-management/upgrade-info?serverids=' + enc(approved.map(a => a.serverId).join(',')))
            : {};
        const zip = h('input', {type: 'file'});
        const status = Object.fromEntries(items(upgrades).map(u => [u.config.serverId, u.config]));
        const of = a => info[a.name] || {};
        return [table(approved, [['Agent', 'name'], ['Group', 'groupName'], ['Status', 'statusMessage'],
            ['Version', a => fmt(of(a).platformVersion)], ['Arch', a => fmt(of(a).arch)], ['Check', a => fmt(of(a).result)],
            ['Upgrade', a => fmt(status[a.serverId] && status[a.serverId].upgradeStatus) + ' '
                + fmt(status[a.serverId] && status[a.serverId].statusMsg)]],
        a => act(ctx, 'Upgrade', () => req('POST', `${API}upgrade-agent/${enc(a.groupName)}/${enc(a.serverId)}`))),
        approved.length ? act(ctx, 'Upgrade all', () => req('POST', API + 'upgrade-agents', approved.map(a => a.serverId)))
            : null,
        h('h3', {}, 'Upload an upgrade zip'), zip,
        act(ctx, 'Upload', () => req('POST', API + 'eam-tasks/store-upgrade-zip', zip.files[0]))];
    });
}
