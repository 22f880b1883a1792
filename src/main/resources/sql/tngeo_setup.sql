-- What a TnGeo build needs in its database beyond osmosis' own pgsnapshot scripts
-- (run this first, then pgsnapshot_schema_0.6.sql, pgsnapshot_schema_0.6_bbox.sql, pgsnapshot_schema_0.6_linestring.sql).

CREATE EXTENSION IF NOT EXISTS hstore;
CREATE EXTENSION IF NOT EXISTS postgis;

DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'contentwriter') THEN
        CREATE ROLE contentwriter;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'r_content_ro') THEN
        CREATE ROLE r_content_ro;
    END IF;
END $$;

-- Moves the osmosis rows from public into the UniDB schema, leaving public's tables empty for the next load.
CREATE OR REPLACE FUNCTION tngeo_tables_migration(unidb_schema text) RETURNS integer AS $$
DECLARE
    t text;
    n integer := 0;
BEGIN
    EXECUTE format('CREATE SCHEMA IF NOT EXISTS %I', lower(unidb_schema));
    FOREACH t IN ARRAY ARRAY['users', 'nodes', 'ways', 'way_nodes', 'relations', 'relation_members'] LOOP
        EXECUTE format('CREATE TABLE %I.%I (LIKE public.%I INCLUDING ALL)', lower(unidb_schema), t, t);
        EXECUTE format('INSERT INTO %I.%I SELECT * FROM public.%I', lower(unidb_schema), t, t);
        EXECUTE format('TRUNCATE public.%I', t);
        n := n + 1;
    END LOOP;
    RETURN n;
END $$ LANGUAGE plpgsql;

-- Side of a point to a line: L, R, or U on the line.
CREATE OR REPLACE FUNCTION tngeo_point_side(line geometry, pt geometry) RETURNS text AS $$
    SELECT CASE WHEN c > 0 THEN 'L' WHEN c < 0 THEN 'R' ELSE 'U' END
    FROM (SELECT (ST_X(b) - ST_X(a)) * (ST_Y(pt) - ST_Y(a)) - (ST_Y(b) - ST_Y(a)) * (ST_X(pt) - ST_X(a)) AS c
          FROM (SELECT ST_LineInterpolatePoint(line, greatest(f - 0.001, 0)) AS a,
                       ST_LineInterpolatePoint(line, least(f + 0.001, 1)) AS b
                FROM (SELECT ST_LineLocatePoint(line, pt) AS f) l) s) x
$$ LANGUAGE sql IMMUTABLE;

-- Fills <ISO3>_addr from the country's ways; address_points holds the address points linked to each way:
-- "<point id>" => "<house number>|<side>|<lat>|<lon>", the house number from the first of the given tags.
CREATE OR REPLACE FUNCTION tngeo_combine_address_points(addr_table text, address_point_table text, ways_table text,
                                                        housenumber_keys text[]) RETURNS bigint AS $$
DECLARE
    n bigint;
BEGIN
    EXECUTE format(
        'INSERT INTO %s (id, tags, nodes, linestring, address_points)
         SELECT w.id, w.tags, w.nodes, w.linestring,
                (SELECT hstore(array_agg(a.id::text),
                               array_agg(concat_ws(''|'', d.door, tngeo_point_side(w.linestring, a.geom), ST_Y(a.geom), ST_X(a.geom))))
                 FROM %s a, LATERAL (SELECT a.tags -> k AS door FROM unnest($1) k WHERE a.tags ? k LIMIT 1) d
                 WHERE a.link_id = w.id AND w.linestring IS NOT NULL)
         FROM %s w', addr_table, address_point_table, ways_table) USING housenumber_keys;
    GET DIAGNOSTICS n = ROW_COUNT;
    RETURN n;
END $$ LANGUAGE plpgsql;

-- The address ids of an intersected_way_ids value "<id>=<points>|<id>=<points>".
CREATE OR REPLACE FUNCTION tools_toAddressId(intersected_way_ids text) RETURNS bigint[] AS $$
    SELECT array_agg(split_part(e, '=', 1)::bigint)
    FROM unnest(string_to_array(intersected_way_ids, '|')) e
    WHERE e <> ''
$$ LANGUAGE sql IMMUTABLE;
