'use strict';
// Stand-in for an e-mail service: Parse Server's mails (verification, password reset) are appended,
// one JSON object a line, to an outbox file instead of being sent.
const fs = require('fs');
const path = require('path');

class MailFileAdapter {
  constructor(options = {}) {
    this.file = path.resolve(options.file);
    fs.mkdirSync(path.dirname(this.file), { recursive: true });
  }

  sendMail({ to, subject, text }) {
    return fs.promises.appendFile(this.file, JSON.stringify({ at: new Date().toISOString(), to, subject, text }) + '\n');
  }
}

module.exports = MailFileAdapter;
