'use strict';
// Stand-in back end: the seed, safe to run again. One company with an administrator and a driver,
// a customisation whose delivery types use every form feature, a tag with a file, and an inventory
// item type.
const Parse = require('parse/node');
const teams = require('./teams');

const SERVER_URL = `http://127.0.0.1:${process.env.PORT || 1337}/parse`;
Parse.initialize('intelligentrouting', undefined, process.env.PARSE_MASTER_KEY || 'intelligentrouting-master');
Parse.serverURL = SERVER_URL;
const M = teams.M;

// The object with that key, created if missing; its fields are set to the seed's each time.
async function findOrCreate(className, key, value, fields, acl) {
  let obj = await new Parse.Query(className).equalTo(key, value).first(M);
  if (!obj) obj = new Parse.Object(className, { [key]: value });
  obj.set(fields);
  if (acl) obj.setACL(acl);
  await obj.save(null, M);
  return obj;
}

async function user(username, email, password) {
  let u = await new Parse.Query(Parse.User).equalTo('username', username).first(M);
  if (!u) {
    u = new Parse.User({ username, email, password });
    await u.save(null, M);
  }
  await teams.userRole(Parse, u);
  return u;
}

async function main() {
  const company = await findOrCreate('Company', 'apiName', 'acme', { displayName: 'Acme Deliveries' });
  company.setACL(teams.companyACL(Parse, company.id));
  await company.save(null, M);
  const acl = teams.companyACL(Parse, company.id);

  const admin = await user('admin', 'admin@example.com', 'adminpass');
  const driver = await user('driver', 'driver@example.com', 'driverpass');
  await teams.joinCompany(Parse, admin, company, true);
  await teams.joinCompany(Parse, driver, company, false);

  const file = await new Parse.File('checklist.txt', { base64: Buffer.from('Check the load.\n').toString('base64') }).save(M);
  const checklist = await findOrCreate('File', 'displayName', 'Checklist', { file, syncState: 'active' }, acl);
  const tag = await findOrCreate('Tag', 'displayName', 'Forms', {}, acl);
  tag.relation('files').add(checklist);
  await tag.save(null, M);

  const delivery = await findOrCreate('DeliveryType', 'displayName', 'Delivery', {
    sequence: 1,
    config: {
      textFields: [
        { name: 'receivedBy', inputType: 'TYPE_CLASS_TEXT', displayName: 'Received by' },
        { name: 'parcel', inputType: 'TYPE_CLASS_TEXT', displayName: 'Parcel', showQRScanner: true },
        { name: 'condition', inputType: 'TYPE_CLASS_TEXT', displayName: 'Condition', autoCompleteText: ['Good', 'Damaged'] },
      ],
      showSignature: true, showImages: true, showFilePicker: true, tags: [tag.id],
    },
  }, acl);
  const pickup = await findOrCreate('DeliveryType', 'displayName', 'Pickup', {
    sequence: 2, config: { textFields: [{ name: 'note', inputType: 'TYPE_CLASS_TEXT', displayName: 'Note' }] },
  }, acl);
  const customisation = await findOrCreate('Customisation', 'remarks', 'Acme', { deliveryTypes: [delivery, pickup] }, acl);
  company.set('defaultCustomisation', customisation);
  await company.save(null, M);

  await findOrCreate('InventoryItemType', 'displayName', 'Pallet', {
    sequence: 1, syncState: 'active',
    config: { fields: [
      { type: 'text', name: 'weight', displayName: 'Weight', inputType: 'TYPE_CLASS_NUMBER' },
      { type: 'barcode', name: 'code', displayName: 'Code' },
      { type: 'text', name: 'owner', displayName: 'Owner', autoCompleteText: ['Acme', 'Other'] },
    ] },
  }, acl);

  console.log(JSON.stringify({ company: company.id, admin: admin.id, driver: driver.id, customisation: customisation.id }));
}

main().catch((e) => { console.error(e); process.exit(1); });
