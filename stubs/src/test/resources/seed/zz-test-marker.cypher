// test seed: GraphTest checks that the seed files run once, into an empty store only
CREATE (:SeedTestMarker {name: 'first'});
MATCH (m:SeedTestMarker) SET m.checked = 'yes';
