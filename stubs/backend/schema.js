'use strict';
// Stand-in back end: the Parse classes the app reads and writes, created at start (Parse Server 7+
// lets no client create classes or fields). Pulled classes carry syncState.
const loggedIn = { requiresAuthentication: true };
const app = { find: loggedIn, get: loggedIn, count: loggedIn, create: loggedIn, update: loggedIn, delete: loggedIn, addField: {}, protectedFields: { '*': [] } };
const open = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: { '*': true }, update: { '*': true }, delete: { '*': true }, addField: {}, protectedFields: { '*': [] } };
const masterOnly = { find: {}, get: {}, count: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: { '*': [] } };
const S = { type: 'String' };
const N = { type: 'Number' };
const B = { type: 'Boolean' };
const O = { type: 'Object' };
const D = { type: 'Date' };
const G = { type: 'GeoPoint' };
const A = { type: 'Array' };
const ptr = (targetClass) => ({ type: 'Pointer', targetClass });
const rel = (targetClass) => ({ type: 'Relation', targetClass });
const synced = { syncState: S };
const logged = { accuracy: N, deviceId: S, location: G, logTime: D, provider: S, metadata: O, createdBy: ptr('_User'), syncState: S };
const place = { displayName: S, fullText: S, streetAddress: S, suburb: S, city: S, province: S, country: S, postalCode: S, remarks: S };

module.exports = [
  { className: '_User', classLevelPermissions: open, fields: { company: ptr('Company'), registered: B } },
  { className: '_Installation', classLevelPermissions: open, fields: { fcmToken: S } },
  { className: 'Company', classLevelPermissions: app, fields: { displayName: S, apiName: S, defaultCustomisation: ptr('Customisation') } },
  { className: 'Customisation', classLevelPermissions: app, fields: { remarks: S, deliveryTypes: A } },
  { className: 'DeliveryType', classLevelPermissions: app, fields: { displayName: S, sequence: N, config: O } },
  { className: 'Tag', classLevelPermissions: app, fields: { displayName: S, files: rel('File') } },
  { className: 'File', classLevelPermissions: app, fields: { displayName: S, file: { type: 'File' }, createdBy: ptr('_User'), ...synced } },
  { className: 'LoggingDevice', classLevelPermissions: app, fields: { displayName: S, abbreviation: S, deviceId: S, sequence: N, remarks: S, customisation: ptr('Customisation'), ...synced } },
  { className: 'Route', classLevelPermissions: app, fields: { routeDate: D, displayName: S, remarks: S, loggingDevice: ptr('LoggingDevice'), assignedUser: ptr('_User'), ...synced } },
  { className: 'RouteAddress', classLevelPermissions: app, fields: { route: ptr('Route'), sequence: N, addressLocatorId: S, location: G, deliveryType: ptr('DeliveryType'), ...place, ...synced } },
  { className: 'DeliveryEvent', classLevelPermissions: app, fields: { customerCode: S, deliveryType: ptr('DeliveryType'), deliveryData: O, addressLocatorId: S, hasFiles: B, signature: O, replaces: ptr('DeliveryEvent'), routeAddress: ptr('RouteAddress'), files: rel('File'), ...logged } },
  { className: 'LoggedLocation', classLevelPermissions: app, fields: { ...logged } },
  { className: 'Message', classLevelPermissions: app, fields: { message: S, tag: S, deviceId: S, logTime: D, metadata: O, createdBy: ptr('_User'), ...synced } },
  { className: 'InventoryItemType', classLevelPermissions: app, fields: { displayName: S, sequence: N, config: O, ...synced } },
  { className: 'InventoryItem', classLevelPermissions: app, fields: { displayName: S, data: O, inventoryItemType: ptr('InventoryItemType'), ...synced } },
  { className: 'InventoryTag', classLevelPermissions: app, fields: { displayName: S, ...synced } },
  { className: 'Join_InventoryItem_InventoryTag', classLevelPermissions: app, fields: { inventoryItem: ptr('InventoryItem'), inventoryTag: ptr('InventoryTag'), ...synced } },
  // Kept for the REST stand-in, reached only with the master key.
  { className: 'Address', classLevelPermissions: masterOnly, fields: { company: ptr('Company'), itemCode: S, contactName: S, phone: S, latitude: N, longitude: N, building: S, createdBy: S, toDelete: B, ...place } },
  { className: 'Invitation', classLevelPermissions: masterOnly, fields: { email: S, company: ptr('Company') } },
];
