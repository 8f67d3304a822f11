'use strict';
// Stand-in route optimiser: solves a TSPLIB EUC_2D problem with nearest neighbour from node 1,
// then 2-opt, and answers the tour as TOUR_SECTION, one node a line, -1, EOF.
function parse(problem) {
  const lines = problem.split(/\r?\n/).map((l) => l.trim());
  const start = lines.indexOf('NODE_COORD_SECTION');
  if (start < 0) throw new Error('NODE_COORD_SECTION missing');
  const nodes = [];
  for (const line of lines.slice(start + 1)) {
    if (line === 'EOF' || line === '') break;
    const [id, x, y] = line.split(/\s+/).map(Number);
    nodes.push({ id, x, y });
  }
  return nodes;
}

function solve(problem) {
  const nodes = parse(problem);
  const d = (a, b) => Math.hypot(nodes[a].x - nodes[b].x, nodes[a].y - nodes[b].y);
  const tour = [0];
  const left = new Set(nodes.keys());
  left.delete(0);
  while (left.size) {
    const last = tour[tour.length - 1];
    let best = null;
    for (const n of left) if (best === null || d(last, n) < d(last, best)) best = n;
    tour.push(best);
    left.delete(best);
  }
  for (let improved = true; improved;) {
    improved = false;
    for (let i = 1; i < tour.length - 1; i++) {
      for (let j = i + 1; j < tour.length; j++) {
        const a = tour[i - 1], b = tour[i], c = tour[j], e = tour[(j + 1) % tour.length];
        if (d(a, c) + d(b, e) < d(a, b) + d(c, e) - 1e-9) {
          tour.splice(i, j - i + 1, ...tour.slice(i, j + 1).reverse());
          improved = true;
        }
      }
    }
  }
  return ['TOUR_SECTION', ...tour.map((i) => String(nodes[i].id)), '-1', 'EOF', ''].join('\n');
}

module.exports = { solve };
